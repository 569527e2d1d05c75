/*
 * Integration tests of the abc html5 pages: placing an order with no orderId, recording a verified
 * payment notification, refusing a tampered one, and querying status to drive the write-off and
 * push chain. Orders go through GatewayServer on port 9090, whose ORDERS map exposes the fields
 * the gateway received, keyed by gateway and order id.
 */
package com.alrilin.bank.abc;

import static com.alrilin.bank.ITSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alrilin.bank.Logs;
import com.alrilin.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import standin.AbcStandIn;
import standin.GatewayServer;

public class AbcIT {

	/** Orders without an orderId; answers the id the gateway got. */
	static String redirectedOrder() throws Exception {
		// The hour is read before ordering; the OrderTime the gateway received must start with it.
		String hour = Logs.getFormat("HH").format(new Date());
		// An empty orderId makes the page assign one, read back from the payment link's last path
		// segment.
		JSONObject order = order("", "{}");
		order.put("couponCount", "2");
		Matcher m = Pattern.compile("href='(http://127.0.0.1:9090/abc/pay/([^']*))'").matcher(page("abc/html5/orderform.jsp", order));
		assertTrue(m.find());
		assertTrue(new String(post(m.group(1), "", "text/plain"), "UTF-8").contains("农行支付"));
		String orderId = m.group(2);
		JSONObject saved = row("SELECT * FROM BANK_PAYORDER WHERE ORD_ID=?", orderId);
		assertEquals("1638", saved.getString("ord_amount"));
		assertEquals("2", saved.getString("coupon_count"));
		assertTrue(GatewayServer.ORDERS.get("abc:" + orderId).get("OrderTime").startsWith(hour));
		return orderId;
	}

	@Test
	public void formRedirectsToThePaymentPageOrShowsTheRefusal() throws Exception {
		redirectedOrder();
		JSONObject order = order("ABR" + System.nanoTime(), "{}");
		// Three decimals must be refused with the amount shown in the message.
		order.put("orderAmount", "16.385");
		assertTrue(page("abc/html5/orderform.jsp", order).contains("订单金额格式错误[16.385]"));
	}

	@Test
	public void payResultIsVerifiedAndRecorded() throws Exception {
		String orderId = redirectedOrder();
		pay("abc", orderId);
		Map<String, String> order = GatewayServer.ORDERS.get("abc:" + orderId);
		JSONObject notify = row("SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID=?", orderId);
		assertEquals("1", notify.getString("trans_state"));
		assertEquals("1638", notify.getString("trans_amount"));
		// The stored trans_time is the gateway's paid time with -, space and : removed.
		assertEquals(order.get("paid").replaceAll("[- :]", ""), notify.getString("trans_time"));

		// The genuine notification is decoded, its amount set to 0.01 and re-encoded unsigned; it
		// must be stored as a failed notice with empty ORD_ID and amount 0.
		String xml = new String(Base64.getDecoder().decode(AbcStandIn.notification(order)), StandardCharsets.UTF_8);
		String tampered = Base64.getEncoder().encodeToString(xml.replace("<Amount>16.38<", "<Amount>0.01<").getBytes(StandardCharsets.UTF_8));
		post("abc/html5/payresult.jsp", Collections.singletonMap("MSG", tampered));
		assertNotNull(row("SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID='' AND TRANS_STATE='2' AND TRANS_AMOUNT=0"));
	}

	@Test
	public void queryReadsTheOrderStatusAndRunsTheChain() throws Exception {
		String orderId = redirectedOrder();
		// Unpaid, the query reports 2; once ORDERS marks the order paid, a query with queryType
		// true reports 1 and runs the write-off chain.
		assertEquals("2", transState("abc/html5/orderquery.jsp", orderId, false));
		GatewayServer.ORDERS.get("abc:" + orderId).put("paid", "1");
		assertEquals("1", transState("abc/html5/orderquery.jsp", orderId, true));
		assertEquals("已销账", assertPaidChain(orderId).getString("wf_msg"));
		assertNotNull(pushFor(orderId));
		// An empty body must still answer transState 2.
		assertEquals("2", new JSONObject(new String(post("abc/html5/orderquery.jsp", "", "text/plain"), "UTF-8").trim()).getString("transState"));
	}
}
