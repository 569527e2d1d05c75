/*
 * Handles a transaction result for an order as a pool task. The flow is: process loads the order
 * with findOrder, copies several order columns into params, and calls insertTransaction.
 * insertTransaction writes one BANK_TRANSACTION row per order and updates the order state.
 * pushDelivery then queues a DeliveryHandler with the enriched params, but only when the
 * transaction state is "1" and no write-off exists yet. Missing orders and errors are recorded
 * through BankException rather than thrown.
 */
package com.alrilin.bank.handler;

import com.alrilin.bank.BankConn;
import com.alrilin.bank.BankException;
import com.alrilin.bank.BankTaskImpl;
import com.alrilin.bank.BankTaskPool;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.json.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class TransHandler extends BankTaskImpl {
	/**
	 * params is a copy of the input, enriched in process. bankOrder holds the order row, keyed by
	 * lowercase column label, with null columns left out.
	 */
	private JSONObject params = null;
	private JSONObject bankOrder = null;
	public TransHandler(JSONObject jobj) {
		params = new JSONObject();
		objectCopy(params, jobj);
	}
	/**
	 * Returns def both when the key is missing and when it holds JSON null.
	 */
	private String paramOr(String key, String def) {
		return params.isNull(key) ? def : params.getString(key, def);
	}	
	/**
	 * Works only after process has set bankOrder.
	 */
	private String orderOr(String key, String def) {
		return bankOrder.isNull(key) ? def : bankOrder.getString(key, def);
	}		
	@Override
	public void runTask() {
		process();		
	}
	private void process() {
		// get BankOrder
		String orderId = paramOr("orderId", "");
		try {
			bankOrder = findOrder(orderId);
			// With no order row there is nothing to record, so the task ends after logging a
			// WRITEOFF error.
			if ( bankOrder == null ) {
				BankException.writeThread(BankException.ErrorType.WRITEOFF,
					orderId, "订单未找到", "");
				return;
			}
			// These copies go to the DeliveryHandler, where they also become template placeholders
			// such as {loginid}.
			params.put("userid", bankOrder.getString("user_id", ""));
			params.put("loginid", bankOrder.getString("login_id", ""));
			params.put("deviceid", bankOrder.getString("device_id", ""));
			params.put("orgid", bankOrder.getString("org_id", ""));
			params.put("gateway", bankOrder.getString("gateway", ""));
			params.put("paytype", bankOrder.getString("pay_type", ""));
			params.put("ordparam", bankOrder.getString("ord_param", ""));
			// insertTransaction has already recorded its own failure. Here it is only logged, and
			// delivery is not queued.
			try {
				insertTransaction();
			} catch ( Exception ex ) {
				Logs.i(ex.getMessage());
				return;//出错停止处理
			}
			pushDelivery();
		} catch ( Exception e ) {
			e.printStackTrace();
			BankException.writeThread(BankException.ErrorType.SYSTEM, orderId, 
					"创建交易清单错误", e.getMessage());
		}
	}
	private synchronized void insertTransaction() throws Exception{
		/**
		 * 1.添加交易清单
		 * 2.更新订单状态
		 */
		Connection conn = null;	
		PreparedStatement ps = null;
		try {
			conn = BankConn.getConnection();
			boolean bExists = false;
			/** 已存在的订单不再入库 **/
			ps = conn.prepareStatement("SELECT * FROM BANK_TRANSACTION WHERE ORD_ID = ?");
			ps.setString(1, paramOr("orderId", ""));
			ResultSet rs = ps.executeQuery();
			if ( rs != null ){
				if ( rs.next() ){
					bExists = true;
				}
			}
			rs.close();
			ps.close();
			if ( bExists ){
				//--------------------- 已存在
				return;
			}
			//---------------------- 清单不存在
			String SQL = "";
			SQL += "INSERT INTO BANK_TRANSACTION (";
			SQL += "ROW_ID,ORD_ID,ORD_NAME,ORD_TIME,ORD_AMOUNT,ORD_CURRENCY,";
			SQL += "ORD_STATE,ORD_TYPE,ORD_DETAIL,TRANS_ID,TRANS_TIME,";
			SQL += "TRANS_AMOUNT,TRANS_COUPON,TRANS_CASE,TRANS_CURRENCY,";
			SQL += "TRANS_STATE,TRANS_MSG";
			
			// 17 placeholders. sp advances by one per setter, so the setter order must match the
			// column list.
			SQL += ") VALUES (?,?,?,?,?,? ,?,?,?,?,? ,?,?,?,? ,?,?)";
					
			ps = conn.prepareStatement(SQL);
			int sp = 1;
			ps.setString(sp++, BankUtils.getUniqueId());
			ps.setString(sp++, orderOr("ord_id", ""));
			ps.setString(sp++, orderOr("ord_name", ""));
			ps.setString(sp++, orderOr("ord_time", ""));
			// parseInt throws on non-integer text such as "12.50". That exception is recorded and
			// rethrown by the catch below.
			ps.setInt(sp++, Integer.parseInt(orderOr("ord_amount", "0")));
			ps.setString(sp++, orderOr("ord_currency", ""));
			ps.setString(sp++, "1"); //完成
			ps.setString(sp++,  orderOr("ord_type", ""));
			ps.setString(sp++,  orderOr("ord_detail", ""));
			ps.setString(sp++, paramOr("transId", ""));
			// Removes '-', ':' and spaces, so "12:30:45" becomes "123045".
			ps.setString(sp++, this.stripSeparators(paramOr("transTime", "")));
			ps.setInt(sp++, Integer.parseInt(paramOr("transAmount", "0")));
			ps.setInt(sp++, Integer.parseInt(paramOr("transCoupon", "0")));
			ps.setInt(sp++, Integer.parseInt(paramOr("transCase", "0")));
			ps.setString(sp++, paramOr("transCurrency", ""));
			ps.setString(sp++, paramOr("transState", ""));
			ps.setString(sp++, paramOr("transMsg", ""));
			ps.executeUpdate();
			ps.close();	
			/*********** 更新订单状态 *******************/
			String stModify = "";
			// Transaction state 0 maps to order state 3, 1 to 1 and 2 to 2. Any other value writes
			// an empty ORD_STATE.
			String status = paramOr("transState", "");
			if ( status.equals("0"))
				stModify = "3";//待处理
			if ( status.equals("1"))
				stModify = "1";//完成
			if ( status.equals("2"))
				stModify = "2";//失败
			ps = conn.prepareStatement("UPDATE BANK_PAYORDER SET ORD_STATE = ? WHERE ORD_ID =?");
			ps.setString(1, stModify);
			ps.setString(2, orderOr("ord_id", ""));
			ps.executeUpdate();
			
		} catch (Exception e) {		
			BankException.writeThread(BankException.ErrorType.WRITEOFF,
					orderOr("ord_id", ""), "保存交易清单失败", e.getMessage());
			throw e;
		} finally {
			// Closes the update statement; the earlier statements were closed inline.
			if ( ps != null ) ps.close();
			BankConn.release(conn);
		}
	}
	/**
	 * Queues delivery only for transState "1" and only when no BANK_WRITEOFF row exists for the
	 * order id.
	 */
	private void pushDelivery() {
		/*******检查是否可以执行预充值  ******************/
		if ( !paramOr("transState", "").equals("1") ) {
			return;//交易不成功不予处理
		}
		/*************检查是否已处理*****************/
		if ( writeoffExists() ) {
			return; // 已处理
		}
		/******** 创建业务处理 ****************************/
		BankTaskPool.pushTask(new DeliveryHandler(params));
	}
	
	/**
	 * Returns the first matching row as a JSONObject keyed by lowercase column label, or null when
	 * there is none. Null columns are skipped, so orderOr falls back to its defaults for them.
	 */
	private JSONObject findOrder(String orderId) throws Exception {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = BankConn.getConnection();
			ps = conn.prepareStatement("SELECT * FROM BANK_PAYORDER WHERE ORD_ID=?");
			ps.setString(1, orderId);
			ResultSet rs = ps.executeQuery();
			JSONObject result = null;
			if ( rs != null && rs.next() ) {
				result = new JSONObject();
				ResultSetMetaData md = rs.getMetaData();
				for ( int i = 1; i <= md.getColumnCount(); i++ ) {
					String value = rs.getString(i);
					if ( value != null ) {
						result.put(md.getColumnLabel(i).toLowerCase(), value);
					}
				}
			}
			if ( rs != null ) {
				rs.close();
			}
			return result;
		} finally {
			if ( ps != null ) ps.close();
			BankConn.release(conn);
		}
	}
	private String stripSeparators(String input) {
		return input.replace("-", "").replace(":", "").replace(" ", "");
	}
	/**
	 * Any exception is printed and the result stays false, which pushDelivery treats as "no
	 * write-off yet".
	 */
	private boolean writeoffExists() {
		boolean result = false;
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = BankConn.getConnection();
			ps = conn.prepareStatement(
				"SELECT * FROM BANK_WRITEOFF WHERE ORD_ID = ?");
			ps.setString(1, paramOr("orderId", ""));
			ResultSet rs = ps.executeQuery();
			if ( rs != null && rs.next()){
				result = true;
			}
			rs.close();
			ps.close();
		} catch ( Exception e ) {
			e.printStackTrace();
			try {
				if ( ps != null ) ps.close();
			} catch ( Exception ce ) {
				ce.printStackTrace();
			}
		} finally {
			BankConn.release(conn);
		}
		return result;
	}
}
