/*
 * Integration tests for the SXNXS html5 pages. Each order gets a fresh id and two coupons, goes
 * through the form page and the browser post, and is then notified or queried using the gateway's
 * saved order under "sxnxs:" plus the id.
 */
package com.alrilin.bank.sxnxs;

import static com.alrilin.bank.ITSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrilin.json.JSONObject;

import org.junit.Test;

import standin.GatewayServer;
import standin.SxnxsStandIn;

public class SxnxsIT {

	static String submittedOrder() throws Exception {
		String orderId = "SX" + System.nanoTime();
		JSONObject order = order(orderId, "{}");
		order.put("couponCount", "2");
		String html = page("sxnxs/html5/orderform.jsp", order);
		assertTrue(html.contains("action='http://127.0.0.1:9090/sxnxs/pay'"));
		assertTrue(html.contains("document.payform.submit();"));
		assertTrue(submitForm(html).contains("农信支付"));
		JSONObject saved = row("SELECT * FROM BANK_PAYORDER WHERE ORD_ID=?", orderId);
		assertEquals("1638", saved.getString("ord_amount"));
		assertEquals("2", saved.getString("coupon_count"));
		return orderId;
	}

	@Test
	public void formIsSignedAndOrderSaved() throws Exception {
		assertEquals("16.38", GatewayServer.ORDERS.get("sxnxs:" + submittedOrder()).get("txnAmt"));
	}

	@Test
	public void notificationIsValidatedAndRecorded() throws Exception {
		String orderId = submittedOrder();
		GatewayServer.ORDERS.get("sxnxs:" + orderId).put("paid", "1");
		JSONObject forged = new JSONObject(SxnxsStandIn.notification(GatewayServer.ORDERS.get("sxnxs:" + orderId)).toString());
		// Changing txnAmt inside tranMsg from 16.38 to 0.01 makes the message differ from what was
		// built; the page answers with an empty body and no notify row appears.
		forged.put("tranMsg", forged.getString("tranMsg").replace("txnAmt=16.38", "txnAmt=0.01"));
		assertEquals("", new String(post("sxnxs/html5/paynotify.jsp", forged.toString(), "application/json"), "UTF-8"));
		assertNull(find(4, "SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID=?", orderId));
		// Renaming the notify table makes recording fail, so the paid notification must answer
		// retCode FAIL; the finally block renames it back.
		update("RENAME TABLE BANK_TRANSNOTIFY TO BANK_TRANSNOTIFY_OFF");
		try {
			assertEquals("FAIL", new JSONObject(pay("sxnxs", orderId)).getString("retCode"));
		} finally {
			update("RENAME TABLE BANK_TRANSNOTIFY_OFF TO BANK_TRANSNOTIFY");
		}

		// With the table back, the same order is accepted with 00 and recorded with state 1 and
		// amount 1638.
		assertEquals("00", new JSONObject(pay("sxnxs", orderId)).getString("retCode"));
		JSONObject notify = row("SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID=?", orderId);
		assertEquals("1", notify.getString("trans_state"));
		assertEquals("1638", notify.getString("trans_amount"));
	}

	@Test
	public void queryIsValidatedAndRunsTheChain() throws Exception {
		String orderId = submittedOrder();
		// Before payment this page's query answers 3.
		assertEquals("3", transState("sxnxs/html5/orderquery.jsp", orderId, false));
		pay("sxnxs", orderId);
		assertEquals("1", transState("sxnxs/html5/orderquery.jsp", orderId, true));
		assertEquals("已销账", assertPaidChain(orderId).getString("wf_msg"));
		assertNotNull(pushFor(orderId));
	}
}
