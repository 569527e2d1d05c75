/*
 * Checks that a new payment order has its required fields, then inserts it as one BANK_PAYORDER
 * row. saveOrder creates a new handler for each call, so the lock on insertOrder is held on that
 * new instance. Errors are not caught here; they reach the caller after the statement is closed
 * and the connection released.
 */
package com.alrilin.bank.handler;

import com.alrilin.bank.BankConn;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.impl.OrderImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class OrderHandler {
	public static void saveOrder(OrderImpl ordr) throws Exception {
		OrderHandler obj = new OrderHandler();
		obj.insertOrder(ordr);
	}
	private synchronized void insertOrder(OrderImpl ordr) throws Exception {
		Connection conn = null;	
		PreparedStatement ps = null;
		try {
			// All checks run before a connection is taken. An empty string, or an amount of 0,
			// fails with a message naming the parameter.
			if ( ordr.loginId().equals("")){
				throw new Exception("缺少参数[loginId]");
			}
			if ( ordr.ordParam().equals("")){
				throw new Exception("缺少参数[orderParam]");
			}
			if ( ordr.ordTime().equals("")){
				throw new Exception("缺少参数[orderTime]");
			}
			if ( ordr.ordAmount() == 0){
				throw new Exception("缺少参数[orderAmount]");
			}
			if ( ordr.ordId().equals("")){
				throw new Exception("缺少参数[orderId]");
			}
			
			conn = BankConn.getConnection();
			String SQL = "";
			SQL += "INSERT INTO BANK_PAYORDER (";
			SQL += "ORD_ID,ORD_NAME,ORD_TIME,ORD_AMOUNT,ORD_CURRENCY,ORD_BODY,ORD_STATE,";
			SQL += "ORD_TYPE,ORD_DETAIL,MER_ID,USER_ID,LOGIN_ID,ORG_ID,GATEWAY,PAY_TYPE,DEVICE_ID,";
			SQL += "LINK_ID,BUSINESS_TYPE,CASE_AMOUNT,COUPON_COUNT,COUPON_AMOUNT,ORD_PARAM";
			// 22 placeholders, bound in column order by the setters below.
			SQL += ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			ps = conn.prepareStatement(SQL);
			ps.setString(1, ordr.ordId());
			ps.setString(2, ordr.ordName());
			ps.setString(3, ordr.ordTime());
			ps.setInt(4, ordr.ordAmount());
			ps.setString(5, ordr.ordCurrency());
			// The body passes through BankUtils.getSimpleFormat with 256 before binding.
			ps.setString(6, BankUtils.getSimpleFormat(ordr.ordBody(), 256));
			ps.setString(7, ordr.ordState());
			ps.setString(8, ordr.ordType());
			ps.setString(9, ordr.ordDetail());
			ps.setString(10, ordr.merId());
			ps.setString(11, ordr.userId());
			ps.setString(12, ordr.loginId());
			ps.setString(13, ordr.orgId());
			ps.setString(14, ordr.gateWay());
			ps.setString(15, ordr.payType());
			ps.setString(16, ordr.deviceId());
			ps.setString(17, ordr.linkId());
			ps.setString(18, ordr.businessType());
			ps.setInt(19, ordr.caseAmount());
			ps.setInt(20, ordr.couponCount());
			ps.setInt(21, ordr.couponAmount());
			ps.setString(22, ordr.ordParam());
			ps.executeUpdate();
		} finally {
			if (ps != null) ps.close();
			BankConn.release(conn);
		}	
	}	
}
