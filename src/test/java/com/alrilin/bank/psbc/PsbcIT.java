/*
 * Integration tests for the PSBC html5 pages: each order gets a fresh id, passes through the form
 * page and the browser post to the gateway, and is then queried, paid and queried again.
 */
package com.alrilin.bank.psbc;

import static com.alrilin.bank.ITSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alrilin.json.JSONObject;

import org.junit.Test;

import standin.GatewayServer;

public class PsbcIT {

	static String submittedOrder() throws Exception {
		String orderId = "PS" + System.nanoTime();
		String html = page("psbc/html5/orderform.jsp", order(orderId, "{}"));
		assertTrue(html.contains("action='http://127.0.0.1:9090/psbc/pay'"));
		assertTrue(submitForm(html).contains("邮储支付"));
		assertEquals("1638", row("SELECT * FROM BANK_PAYORDER WHERE ORD_ID=?", orderId).getString("ord_amount"));
		return orderId;
	}

	@Test
	public void formIsSignedWithTheMerchantKey() throws Exception {
		String orderId = submittedOrder();
		// The row holds 1638 while the gateway received TranAmt 16.38, so the form sends the
		// amount divided by 100 with two decimals.
		assertEquals("16.38", GatewayServer.ORDERS.get("psbc:" + orderId).get("TranAmt"));
	}

	@Test
	public void queryVerifiesTheAnswerAndRunsTheChain() throws Exception {
		String orderId = submittedOrder();
		assertEquals("2", transState("psbc/html5/orderquery.jsp", orderId, false));
		pay("psbc", orderId);
		assertEquals("1", transState("psbc/html5/orderquery.jsp", orderId, true));
		assertEquals("1", row("SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID=?", orderId).getString("trans_state"));
		assertEquals("已销账", assertPaidChain(orderId).getString("wf_msg"));
		assertNotNull(pushFor(orderId));
	}

	@Test
	public void answerFailingTheSignatureIsNotTrusted() throws Exception {
		String orderId = submittedOrder();
		pay("psbc", orderId);
		// With the alias set to merchant the query answer is checked with the other key, so it
		// reports 3 and no notify row is written; after the finally block restores paygate, the
		// same order queries as 1.
		config("psbc.paygate.key.alias", "merchant");
		try {
			assertEquals("3", transState("psbc/html5/orderquery.jsp", orderId, true));
		} finally {
			config("psbc.paygate.key.alias", "paygate");
		}
		assertNull(find(4, "SELECT * FROM BANK_TRANSNOTIFY WHERE ORD_ID=?", orderId));
		assertEquals("1", transState("psbc/html5/orderquery.jsp", orderId, false));
	}
}
