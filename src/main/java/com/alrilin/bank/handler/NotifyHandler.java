/*
 * Stores each payment notification in BANK_TRANSNOTIFY at most once per order id. notifyHandler
 * only delegates to saveNotify. Its result tells the caller whether the order id had already been
 * recorded (true) or was just inserted (false). Any database error is recorded through
 * BankException with the notification text and then rethrown.
 */
package com.alrilin.bank.handler;

import com.alrilin.bank.BankConn;
import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.impl.NotifyImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class NotifyHandler {
	public static boolean notifyHandler(NotifyImpl notify) throws Exception {
		return saveNotify(notify);
	}
	
	/**
	 * Returns true only when the order id already exists and false for a new insert; a failure is
	 * thrown to the caller.
	 */
	private static synchronized boolean saveNotify(NotifyImpl bn) throws Exception {
		Connection conn = null;
		
		try {
			conn = BankConn.getConnection();
			// The check and the insert are not one transaction; the class lock keeps two calls
			// from running them at the same time.
			PreparedStatement ps = conn.prepareStatement("SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID=?");
			ps.setString(1, bn.ordId());
			ResultSet rs = ps.executeQuery();
			// With no matching row, control falls through to the insert.
			if (rs != null) {
				if (rs.next()) {
					/** 已存在订单号则返回 **/
					rs.close();
					ps.close();
					return true;
				}
			}
			rs.close();
			ps.close();
			String SQL = "INSERT INTO BANK_TRANSNOTIFY (";
			SQL += "ROW_ID,MER_ID,TRANS_ID,TRANS_TIME,TRANS_AMOUNT,TRANS_CURRENCY,TRANS_STATE,";
			SQL += "TRANS_MSG,GATEWAY,PAY_TYPE,BANK_NO,ORD_ID,ORD_NAME,ORD_TIME,ORD_AMOUNT,";
			SQL += "ORD_BODY,ORD_TYPE,APPID,CASE_AMOUNT,COUPON_AMOUNT,COUPON_COUNT";
			// 21 placeholders in total. The setters below must follow the column list by index,
			// and the amount and count columns are bound as int.
			SQL += ") VALUES (?,?,?,?,?,?,?"; // 7
			SQL += " ,?,?,?,?,?,?,?,?" ;// 8 15
			SQL += ", ?,?,?,?,?,?)" ;// 6 21
			ps = conn.prepareStatement(SQL);
			ps.setString(1, BankUtils.getUniqueId());
			ps.setString(2, bn.merId());
			ps.setString(3, bn.transId());
			ps.setString(4, bn.transTime());
			ps.setInt(5, bn.transAmount());
			ps.setString(6, bn.transCurrency());
			ps.setString(7, bn.transState());
			ps.setString(8, bn.transMsg());
			ps.setString(9, bn.gateWay());
			ps.setString(10, bn.payType());
			ps.setString(11, bn.bankNo());
			ps.setString(12, bn.ordId());
			ps.setString(13, bn.ordName());
			ps.setString(14, bn.ordTime());
			ps.setInt(15, bn.ordAmount());
			ps.setString(16, bn.ordBody());
			ps.setString(17, bn.ordType());
			ps.setString(18, bn.appId());
			ps.setInt(19, bn.caseAmount());
			ps.setInt(20, bn.couponAmount());
			ps.setInt(21, bn.couponCount());
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			// The failure is recorded with the order id and the notification's toString() before
			// it is rethrown. The finally block still releases the connection.
			BankException.writeThread(BankException.ErrorType.NOTIFY, bn.ordId(),
				e.getMessage(), bn.toString());
			throw e;
		} finally {
			BankConn.release(conn);
		}
		
		// Reached only after the insert succeeds.
		return false;		
	}
}
