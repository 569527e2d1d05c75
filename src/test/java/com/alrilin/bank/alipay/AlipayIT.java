/*
 * Integration tests of the alipay app and natives pages: ordering, gateway notification, write-off
 * calls recorded in GatewayServer.SPG_CALLS, the user push, and status queries. They also cover
 * refusal of a changed amount or bad signature, a blank seller email setting, a failing write-off
 * table, and how orderParam's jflx chooses the write-off call.
 */
package com.alrilin.bank.alipay;

import static com.alrilin.bank.ITSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alrilin.bank.ITSupport;
import com.alrilin.json.JSONObject;

import java.util.Map;

import org.junit.Test;

import standin.AlipayStandIn;
import standin.GatewayServer;

public class AlipayIT {

	/**
	 * Every query here sends queryType false.
	 */
	static String transState(String gateway, String orderId) throws Exception {
		return ITSupport.transState("alipay/" + gateway + "/orderquery.jsp", orderId, false);
	}

	static String pay(String orderId) throws Exception {
		return ITSupport.pay("alipay", orderId);
	}

	@Test
	public void appOrderNotificationChainAndQuery() throws Exception {
		String orderId = "ALA" + System.nanoTime();
		JSONObject form = new JSONObject(page("alipay/app/orderform.jsp", order(orderId, "{}")));
		assertEquals("1", form.getString("code"));
		// 16.38 yuan must be stored as 1638 fen.
		assertEquals("1638", row("SELECT * FROM BANK_PAYORDER WHERE ORD_ID=?", orderId).getString("ord_amount"));
		assertEquals("2", transState("app", orderId));

		String orderString = form.getJSONObject("order").getString("orderinfo");
		// The app order reports 2 until its order string is posted to the gateway, which answers
		// 10000 and moves it to 0.
		assertEquals("10000", new JSONObject(new String(post("http://127.0.0.1:9090/alipay/app", orderString, "application/x-www-form-urlencoded"), "UTF-8")).getString("code"));
		assertEquals("0", transState("app", orderId));

		// pay makes the gateway notify the page; success is that page's reply.
		assertEquals("success", pay(orderId));
		assertEquals("1", row("SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID=?", orderId).getString("trans_state"));
		JSONObject writeoff = assertPaidChain(orderId);
		assertEquals("1", writeoff.getString("wf_state"));
		assertEquals("已销账", writeoff.getString("wf_msg"));
		JSONObject push = pushFor(orderId);
		assertEquals("L" + orderId, push.getString("userid"));
		// The push text gives the amount in fen.
		assertEquals("您的订单" + orderId + "已支付成功，金额1638分", push.getString("message"));
		assertEquals("1", transState("app", orderId));

		JSONObject noAmount = order(orderId + "X", "{}");
		// Without orderAmount the page must answer code -1 with E005 in the order field.
		noAmount.remove("orderAmount");
		JSONObject refused = new JSONObject(page("alipay/app/orderform.jsp", noAmount));
		assertEquals("-1", refused.getString("code"));
		assertTrue(refused.getString("order").contains("[E005]"));
	}

	@Test
	public void qrOrderNotificationChainAndQuery() throws Exception {
		String orderId = "ALN" + System.nanoTime();
		JSONObject form = order(orderId, "{}");
		// couponCount must land in COUPON_COUNT.
		form.put("couponCount", "2");
		JSONObject result = new JSONObject(page("alipay/natives/orderform.jsp", form));
		assertEquals("1", result.getString("code"));
		assertTrue(result.getJSONObject("order").getString("qrcode").endsWith(orderId));
		assertEquals("2", row("SELECT * FROM BANK_PAYORDER WHERE ORD_ID=?", orderId).getString("coupon_count"));
		// A natives order reports 0 right after ordering, unlike the app order.
		assertEquals("0", transState("natives", orderId));

		assertEquals("success", pay(orderId));
		assertEquals("已销账", assertPaidChain(orderId).getString("wf_msg"));
		assertNotNull(pushFor(orderId));
		assertEquals("1", transState("natives", orderId));
	}

	@Test
	public void notificationWithWrongSignatureOrAmountIsRefused() throws Exception {
		String orderId = "ALR" + System.nanoTime();
		assertEquals("1", new JSONObject(page("alipay/natives/orderform.jsp", order(orderId, "{}"))).getString("code"));
		Map<String, String> order = GatewayServer.ORDERS.get("alipay:" + orderId);
		// Marking the order paid in ORDERS lets notification build a genuine payload.
		order.put("paid", "2026-12-12 12:00:00");
		order.put("trade_no", "T" + orderId);

		Map<String, String> fields = AlipayStandIn.notification(order);
		// The amount is changed and then re-signed, so the signature holds and only the amount
		// check can refuse it, logging EXP_TYPE 1 under the order id.
		fields.put("total_amount", "1.00");
		fields = AlipayStandIn.signed(fields);
		assertEquals("failure", new String(post("alipay/natives/paynotify.jsp", fields), "UTF-8"));
		assertEquals("1", row("SELECT * FROM BANK_EXCEPTION WHERE LINK_ID=?", orderId).getString("exp_type"));

		// Restoring the amount on the already signed fields breaks the signature, giving EXP_TYPE
		// 5; neither attempt may create a notification row.
		fields.put("total_amount", "16.38");
		assertEquals("failure", new String(post("alipay/natives/paynotify.jsp", fields), "UTF-8"));
		assertNotNull(row("SELECT * FROM BANK_EXCEPTION WHERE LINK_ID=? AND EXP_TYPE='5'", orderId));
		// One try checks at once instead of waiting for a row.
		assertEquals(null, find(1, "SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID=?", orderId));
	}

	@Test
	public void notificationIsTakenWhenNoSellerEmailIsSet() throws Exception {
		String orderId = "ALE" + System.nanoTime();
		assertEquals("1", new JSONObject(page("alipay/natives/orderform.jsp", order(orderId, "{}"))).getString("code"));
		// A blank seller email must not block the notification; the finally restores the setting
		// for other tests.
		config("alipay.native.seller_email", "");
		try {
			assertEquals("success", pay(orderId));
		} finally {
			config("alipay.native.seller_email", "seller@example.com");
		}
	}

	@Test
	public void unrecordedWriteOffIsNotPushedAsSuccess() throws Exception {
		String orderId = "ALU" + System.nanoTime();
		assertEquals("1", new JSONObject(page("alipay/natives/orderform.jsp", order(orderId, "{}"))).getString("code"));
		// With the write-off table renamed, payment still succeeds but the push must report the
		// save failure instead of success.
		update("RENAME TABLE BANK_WRITEOFF TO BANK_WRITEOFF_OFF");
		try {
			assertEquals("success", pay(orderId));
			assertEquals("您的订单" + orderId + "已支付，销账失败：销账记录保存失败", pushFor(orderId).getString("message"));
		} finally {
			update("RENAME TABLE BANK_WRITEOFF_OFF TO BANK_WRITEOFF");
		}
	}

	/**
	 * Returns the params of the first recorded call to path whose ddbh is the order id, or null.
	 */
	static org.json.JSONObject spgCall(String path, String orderId) {
		for (org.json.JSONObject call : GatewayServer.SPG_CALLS) {
			if (call.getString("path").equals(path) && call.getJSONObject("params").optString("ddbh").equals(orderId)) {
				return call.getJSONObject("params");
			}
		}
		return null;
	}

	static JSONObject writeoffOf(String orderParam) throws Exception {
		String orderId = "ALW" + System.nanoTime();
		// ORDER in the template is replaced with the fresh id so ddbh matches the order.
		assertEquals("1", new JSONObject(page("alipay/natives/orderform.jsp", order(orderId, orderParam.replace("ORDER", orderId)))).getString("code"));
		assertEquals("success", pay(orderId));
		assertEquals("1", row("SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID=?", orderId).getString("trans_state"));
		JSONObject writeoff = assertPaidChain(orderId);
		writeoff.put("push", pushFor(orderId).getString("message"));
		// Every write-off also calls /AppOrder/xgdd.html for the order.
		assertNotNull(spgCall("/AppOrder/xgdd.html", orderId));
		return writeoff;
	}

	@Test
	public void writeOffKindsByOrderParam() throws Exception {
		JSONObject none = writeoffOf("{}");
		assertEquals("已销账", none.getString("wf_msg"));
		// With an empty orderParam only that one call carries this id.
		assertEquals(1, countSpgCalls(none.getString("ord_id")));

		// jflx 1 calls the url given and passes zssdf through unchanged.
		JSONObject kind1 = writeoffOf("{\"jflx\":\"1\",\"url\":\"/KBUser/WriteOff.html\",\"dnbh\":\"M001\",\"ddbh\":\"ORDER\",\"zssdf\":\"16.38\"}");
		assertEquals("1", kind1.getString("wf_state"));
		assertEquals("16.38", spgCall("/KBUser/WriteOff.html", kind1.getString("ord_id")).getString("zssdf"));

		JSONObject kind2 = writeoffOf("{\"jflx\":\"2\",\"url\":\"/KBUser/WriteCard.html\",\"dnbh\":\"M001\",\"yhbh\":\"U1\",\"ddbh\":\"ORDER\",\"zssdf\":\"16.38\"}");
		assertEquals("1", kind2.getString("wf_state"));
		org.json.JSONObject card = spgCall("/KBUser/WriteCard.html", kind2.getString("ord_id"));
		// For jflx 2 the card call must carry chzhfs 0 and exactly these djbb, djm and djz values.
		assertEquals("0", card.getString("chzhfs"));
		assertEquals("DJ2026", card.getString("djbb"));
		assertEquals("P0101", card.getString("djm"));
		assertEquals("0.4883a/0.5383b/0.7883c/0.7883d", card.getString("djz"));

		JSONObject kind3 = writeoffOf("{\"jflx\":\"3\",\"url\":\"/KBUser/WriteCard.html\",\"dnbh\":\"M001\",\"ddbh\":\"ORDER\",\"zssdf\":\"16.38\"}");
		assertEquals("1", kind3.getString("wf_state"));
		// jflx 3 uses the same card url with chzhfs 1.
		assertEquals("1", spgCall("/KBUser/WriteCard.html", kind3.getString("ord_id")).getString("chzhfs"));

		JSONObject refused = writeoffOf("{\"jflx\":\"1\",\"url\":\"/KBUser/WriteOff.html\",\"dnbh\":\"M999\",\"ddbh\":\"ORDER\"}");
		// A dnbh the server rejects gives wf_state 2, and its error text becomes wf_msg and part
		// of the push message.
		assertEquals("2", refused.getString("wf_state"));
		assertEquals("表号不存在[M999]", refused.getString("wf_msg"));
		assertEquals("您的订单" + refused.getString("ord_id") + "已支付，销账失败：表号不存在[M999]", refused.getString("push"));
	}

	/**
	 * Counts recorded calls on any path whose ddbh equals the order id.
	 */
	static int countSpgCalls(String orderId) {
		int n = 0;
		for (org.json.JSONObject call : GatewayServer.SPG_CALLS) {
			n += call.getJSONObject("params").optString("ddbh").equals(orderId) ? 1 : 0;
		}
		return n;
	}
}
