/*
 * Runs the delivery step for a paid transaction as a pool task. It can call a configured
 * DeliveryImpl class, records the outcome in BANK_WRITEOFF, and stamps the matching
 * BANK_TRANSACTION row in the same database transaction. It then queues a BankPush whose message
 * comes from a configured success or failure template. The template's {key} placeholders are
 * filled from params. On any failure, state 2 is recorded with the exception message, and that
 * message is also exposed as {reason}.
 */
package com.alrilin.bank.handler;

import com.alrilin.bank.BankConn;
import com.alrilin.bank.BankPush;
import com.alrilin.bank.BankTaskImpl;
import com.alrilin.bank.BankTaskPool;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.impl.DeliveryImpl;
import com.alrilin.json.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;

public class DeliveryHandler extends BankTaskImpl {
	private JSONObject params = null;
	private final String STATE_SUCCESS = "1";
	private final String STATE_FAILURE = "2";
	/**
	 * params is a new object, so the puts made later (reason, subject, message) do not touch the
	 * JSONObject passed in.
	 */
	public DeliveryHandler(JSONObject jobj) {
		params = new JSONObject();
		objectCopy(params, jobj);
	}
	
	@Override
	public final void runTask() {
		doDelivery();
	}
	private synchronized void doDelivery() {
		try {
			String deliveryAccount = "已核销";
			// An empty writeoff.class setting skips custom delivery and stores the default text.
			// Otherwise the named class is loaded by reflection and needs a no-argument
			// constructor and the DeliveryImpl type. Any failure there goes to the failure path,
			// and the class's return value becomes WF_MSG.
			String className = BankUtils.getValue("writeoff.class", "");
			if ( !className.equals("")) {
				DeliveryImpl dev = (DeliveryImpl)Class.forName(className).newInstance();
				deliveryAccount = dev.delivery(params);			}
			// A failed save is turned into an exception so the failure path runs. That path tries
			// to write a state-2 row and ignores whether the attempt works.
			if (!writeWriteoff(STATE_SUCCESS, deliveryAccount)) {
				throw new Exception("销账记录保存失败");
			}
			notifyResult(true);
		} catch ( Exception e ) {
			e.printStackTrace();
			writeWriteoff(STATE_FAILURE, e.getMessage());
			// Placed before notifyResult so a failure template can use {reason}.
			params.put("reason", e.getMessage());
			notifyResult(false);			
		}		
	}	
	/**
	 * The raw template is logged before substitution. Example: the template "order {orderId}" with
	 * orderId=A1 becomes "order A1". subject and message are put only after substitution, so they
	 * cannot serve as placeholders.
	 */
	private void notifyResult(boolean success) {
		String message = success ?
					BankUtils.getValue("module.pay.success", "") :
					BankUtils.getValue("module.pay.fail", "");
		Logs.i(message);
		Iterator<String> iter = params.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			message = message.replace("{" + key +"}", params.getString(key, ""));
		}		
		params.put("subject", "支付通知[" + params.getString("orderId", "") + "]");
		params.put("message", message);
		BankTaskPool.pushTask(new BankPush(params));
	}
	/**
	 * Inserts the write-off row and updates the transaction in one transaction; on error both are
	 * rolled back and false is returned.
	 */
	private boolean writeWriteoff(String state, String msg) {
		Connection conn = null;
		try {
			conn = BankConn.getConnection();
			conn.setAutoCommit(false);
			String SQL = "INSERT INTO BANK_WRITEOFF (";
			SQL += "ROW_ID,WF_TIME,WF_STATE,WF_MSG,ORD_ID,TRANS_ID,";
			SQL += "TRANS_TIME,TRANS_AMOUNT,TRANS_CASE,TRANS_COUPON,TRANS_CURRENCY";
			SQL += ") VALUES (?,?,?,?,?,?,?,?,?,?,?)";
			// The same id and time go into both statements, so the transaction row points at this
			// write-off row.
			String wfId = BankUtils.getUniqueId();
			String wfTime = BankUtils.currentTime();
			PreparedStatement ps = conn.prepareStatement(SQL);
			ps.setString(1, wfId);
			ps.setString(2, wfTime);
			ps.setString(3, state);
			ps.setString(4, msg);
			ps.setString(5, params.getString("orderId", ""));
			ps.setString(6, params.getString("transId", ""));
			ps.setString(7, params.getString("transTime", ""));
			ps.setString(8, params.getString("transAmount", ""));
			ps.setString(9, params.getString("transCase", ""));
			ps.setString(10, params.getString("transCoupon", ""));
			ps.setString(11, params.getString("transCurrency", ""));
			ps.executeUpdate();
			ps.close();
			// An update that matches no ORD_ID still commits the inserted write-off row.
			ps = conn.prepareStatement("UPDATE BANK_TRANSACTION SET WF_ID=?,WF_TIME=?,WF_STATE=?,WF_MSG=? WHERE ORD_ID =?");
			ps.setString(1, wfId);
			ps.setString(2, wfTime);
			ps.setString(3, state);
			ps.setString(4, msg);
			ps.setString(5, params.getString("orderId", ""));
			ps.executeUpdate();
			ps.close();
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (conn != null) conn.rollback();
			} catch (Exception re) {
				re.printStackTrace();
			}
			return false;
		} finally {
			BankConn.release(conn);
		}		
		// Reached only after a commit; on the error path false is returned first.
		Logs.i("支付业务结束");
		return true;
	}
}
