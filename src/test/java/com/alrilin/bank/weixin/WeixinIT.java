/*
 * Integration tests for the Weixin pages: native QR orders, the app order query and the timed bill
 * reconciliation. QR orders come back as JSON whose code_url carries the order id, and the tests
 * edit the gateway's order under "weixin:" plus the id to mark it paid. App orders are inserted
 * straight into the database.
 */
package com.alrilin.bank.weixin;

import static com.alrilin.bank.ITSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrilin.bank.BankUtils;
import com.alrilin.json.JSONObject;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

import standin.GatewayServer;
import standin.WeixinStandIn;

public class WeixinIT {

	static String qrOrder() throws Exception {
		String orderId = "WXN" + System.nanoTime();
		JSONObject order = order(orderId, "{}");
		order.put("couponCount", "2");
		JSONObject result = new JSONObject(page("weixin/natives/orderform.jsp", order));
		assertEquals("1", result.getString("code"));
		assertEquals("weixin://wxpay/bizpayurl?pr=" + orderId, result.getJSONObject("order").getString("code_url"));
		JSONObject saved = row("SELECT * FROM BANK_PAYORDER WHERE ORD_ID=?", orderId);
		assertEquals("1638", saved.getString("ord_amount"));
		assertEquals("2", saved.getString("coupon_count"));
		return orderId;
	}

	@Test
	public void qrOrderIsCreatedAndLongUserIdRefused() throws Exception {
		qrOrder();
		String orderId = "WXL" + System.nanoTime();
		JSONObject order = order(orderId, "{}");
		// A userId of 128 characters must be refused with code -1 and an [E008] message, and no
		// order row may be written.
		order.put("userId", StringUtils.repeat("u", 128));
		JSONObject result = new JSONObject(page("weixin/natives/orderform.jsp", order));
		assertEquals("-1", result.getString("code"));
		assertTrue(result.getString("order").contains("[E008]"));
		assertNull(find(1, "SELECT * FROM BANK_PAYORDER WHERE ORD_ID=?", orderId));
	}

	@Test
	public void qrNotificationRunsTheChainAndWrongSignIsRefused() throws Exception {
		String orderId = qrOrder();
		Map<String, String> order = GatewayServer.ORDERS.get("weixin:" + orderId);
		order.put("paid", "2026-12-12 12:00:00");
		order.put("trade_no", "T" + orderId);
		// Lowering total_fee from 1638 to 1 in the built notification makes it fail its check,
		// which the page records as an exception of type '5'.
		String forged = WeixinStandIn.notification(order).replace("<total_fee><![CDATA[1638]]>", "<total_fee><![CDATA[1]]>");
		post("weixin/natives/paynotify.jsp", forged, "text/xml");
		assertNotNull(row("SELECT * FROM BANK_EXCEPTION WHERE LINK_ID=? AND EXP_TYPE='5'", orderId));
		order.remove("paid");

		assertTrue(pay("weixin", orderId).contains("SUCCESS"));
		assertEquals("1", row("SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID=?", orderId).getString("trans_state"));
		assertEquals("已销账", assertPaidChain(orderId).getString("wf_msg"));
		assertNotNull(pushFor(orderId));
	}

	@Test
	public void qrQueryReportsState() throws Exception {
		String orderId = qrOrder();
		// The query follows the gateway's state: 0 while unpaid, 1 once paid is set on the saved
		// order, with no notification in between.
		assertEquals("0", transState("weixin/natives/orderquery.jsp", orderId, false));
		GatewayServer.ORDERS.get("weixin:" + orderId).put("paid", "2026-12-12 12:00:00");
		assertEquals("1", transState("weixin/natives/orderquery.jsp", orderId, false));
	}

	@Test
	public void appQueryReportsStateAndRunsTheChain() throws Exception {
		String orderId = "WXA" + System.nanoTime();
		// This order skips the form page; insertOrder writes it directly and its first query
		// answers 2.
		insertOrder(orderId, "L" + orderId, "{}");
		assertEquals("2", transState("weixin/app/orderquery.jsp", orderId, false));
		pay("weixinapp", orderId + "&total_fee=1638");
		assertEquals("1", transState("weixin/app/orderquery.jsp", orderId, true));
		assertEquals("已销账", assertPaidChain(orderId).getString("wf_msg"));
		assertNotNull(pushFor(orderId));
	}

	@Test
	public void reconciliationRunsOnTheTimer() throws Exception {
		String day = BankUtils.currentDay();
		// The bill timer is set to start at 00:00:00 with period 2; with app id wxNOBILL the run
		// must log state 0 and No Bill Exist for today, which find must return.
		config("timer.weixinappbill.time", "00:00:00");
		config("timer.weixinappbill.period", "2");
		config("weixin.app.appid", "wxNOBILL");
		try {
			// 重新加载应用, 定时器按新设置启动
			new File(CONF, "../web.xml").setLastModified(System.currentTimeMillis());
			assertNotNull(find(240, "SELECT * FROM BANK_BILL_LOG WHERE BILL_DATE=? AND BILL_STATE='0' AND BILL_MSG='No Bill Exist'", day));
		} finally {
			// Only the app id is restored here, so the timer settings stay as set for the payment
			// below.
			config("weixin.app.appid", "wx0000000000000002");
		}
		String orderId = "WXB" + System.nanoTime();
		pay("weixinapp", orderId + "&total_fee=1638");
		// The bill line for the paid order holds 16.38 for 1638 and links to a finished log (state
		// 1, message starting 对账完成) whose parent bill has bill_proc 1, and a CSV named by the
		// log's row id must exist under weixin/app/bill.
		JSONObject line = row("SELECT * FROM BANK_BILL_WEIXINAPP WHERE ORD_ID=?", orderId);
		assertEquals("16.38", line.getString("total_amount"));
		assertEquals("SUCCESS", line.getString("trans_state"));
		JSONObject log = row("SELECT * FROM BANK_BILL_LOG WHERE ROW_ID=? AND BILL_PROC='1'", line.getString("bill_log_id"));
		assertEquals("1", log.getString("bill_state"));
		assertTrue(log.getString("bill_msg").startsWith("对账完成"));
		assertEquals("1", row("SELECT * FROM BANK_BILL WHERE ROW_ID=?", log.getString("bill_pid")).getString("bill_proc"));
		assertTrue(new File(CONF, "../../weixin/app/bill/" + log.getString("row_id") + ".csv").exists());
		config("timer.weixinappbill.period", "86400");
		config("timer.weixinappbill.time", "23:50:00");
	}
}
