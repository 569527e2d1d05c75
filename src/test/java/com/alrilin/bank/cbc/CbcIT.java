/*
 * Integration tests for the CBC html5 pages. Each test orders through the form page, posts the
 * returned form as a browser would, and reads the order id back from the form. That id keys both
 * the saved order row and, prefixed with "cbc:", the gateway's order map, which the tests read and
 * edit to forge a notification, mark payment and find the recorded refund.
 */
package com.alrilin.bank.cbc;

import static com.alrilin.bank.ITSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrilin.bank.BankUtils;
import com.alrilin.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import standin.CbcStandIn;
import standin.GatewayServer;

public class CbcIT {

	/** Orders through the form page and the browser's post; answers the order id. */
	static String submittedOrder(JSONObject order) throws Exception {
		String html = page("cbc/html5/orderform.jsp", order);
		assertTrue(html.contains("action='http://127.0.0.1:9090/cbc/pay'"));
		assertTrue(html.endsWith("document.payform.submit();</script>"));
		// The id is whatever the form carries between the single quotes; find must succeed before
		// group(1) can be read.
		Matcher m = Pattern.compile("name='orderNumber' value='([^']*)'").matcher(html);
		assertTrue(m.find());
		assertTrue(submitForm(html).contains("建行支付"));
		return m.group(1);
	}

	@Test
	public void formIsSignedAndKeepsOneOrderId() throws Exception {
		// With an empty id the test does not choose the order id, so the saved row is looked up by
		// the id the form sent.
		JSONObject order = order("", "{}");
		order.put("couponCount", "2");
		String orderId = submittedOrder(order);
		JSONObject saved = row("SELECT * FROM BANK_PAYORDER WHERE ORD_ID=?", orderId);
		assertEquals("1638", saved.getString("ord_amount"));
		assertEquals("2", saved.getString("coupon_count"));
	}

	@Test
	public void notificationIsValidatedAndRecorded() throws Exception {
		String orderId = submittedOrder(order("CBN" + System.nanoTime(), "{}"));
		Map<String, String> order = GatewayServer.ORDERS.get("cbc:" + orderId);
		// The notification is built from the gateway's saved order and its state is changed
		// afterwards, so it no longer matches what was built; the page must log an exception of
		// type '5' and write no notify row.
		Map<String, String> forged = CbcStandIn.notification(order);
		forged.put("state", "1");
		post("cbc/html5/paynotify.jsp", forged);
		assertNotNull(row("SELECT * FROM BANK_EXCEPTION WHERE LINK_ID=? AND EXP_TYPE='5'", orderId));
		assertNull(find(1, "SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID=?", orderId));

		pay("cbc", orderId);
		JSONObject notify = row("SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID=?", orderId);
		assertEquals("1", notify.getString("trans_state"));
		assertEquals("1638", notify.getString("trans_amount"));
	}

	@Test
	public void queryReportsStateAndRunsTheChain() throws Exception {
		String orderId = submittedOrder(order("CBQ" + System.nanoTime(), "{}"));
		// An existing unpaid order queries as 0 and an unknown id as 2.
		assertEquals("0", transState("cbc/html5/orderquery.jsp", orderId, false));
		assertEquals("2", transState("cbc/html5/orderquery.jsp", "NO" + orderId, false));
		// Pointing the query URL at a port the gateway does not use makes the query answer 3; the
		// finally block puts back the working URL for later tests.
		config("cbc.html5.jspt_query_url", "http://127.0.0.1:9/cbc/query");
		try {
			assertEquals("3", transState("cbc/html5/orderquery.jsp", orderId, false));
		} finally {
			config("cbc.html5.jspt_query_url", "http://127.0.0.1:9090/cbc/query");
		}
		GatewayServer.ORDERS.get("cbc:" + orderId).put("paid", "1");
		GatewayServer.ORDERS.get("cbc:" + orderId).put("trade_no", "Q" + orderId);
		assertEquals("1", transState("cbc/html5/orderquery.jsp", orderId, true));
		assertEquals("已销账", assertPaidChain(orderId).getString("wf_msg"));
		assertNotNull(pushFor(orderId));
	}

	@Test
	public void refundIsSentSignedToThePlatform() throws Exception {
		String orderId = submittedOrder(order("CBR" + System.nanoTime(), "{}"));
		pay("cbc", orderId);
		JSONObject refund = new JSONObject();
		refund.put("orderId", orderId);
		refund.put("refAmount", "1638");
		refund.put("refInfo", "退款");
		refund.put("transId", GatewayServer.ORDERS.get("cbc:" + orderId).get("trade_no"));
		refund.put("orderTime", BankUtils.currentTime());
		post("cbc/html5/refund.jsp", Collections.singletonMap("_qString", BankUtils.encode(refund.toString())));
		Map<String, String> sent = null;
		// The loop keeps the last refund recorded for this order; if none was recorded, sent stays
		// null and the assertions below throw.
		for (Map<String, String> r : CbcStandIn.REFUNDS) {
			sent = orderId.equals(r.get("orderNumber")) ? r : sent;
		}
		assertEquals("1638", sent.get("refAmount"));
		assertEquals("退款", sent.get("refInfo"));
	}
}
