/*
 * Holds refund request fields decoded from the client's encoded string and serves them through the
 * RefundImpl getters, each falling back to a default when its key is absent.
 */
package com.alrilin.bank.cbc.html5;

import com.alrilin.bank.BankUtils;
import com.alrilin.bank.impl.RefundImpl;
import com.alrilin.json.JSONObject;

/**
 * 退款请求参数
 * 客户端通过post一个_qString参数[String 类型]提供
 */
public class RefundForm implements RefundImpl {

	private JSONObject params = new JSONObject();

	public RefundForm(String param) {
		try {
			// Null or empty input, or any decode or parse failure, leaves params as the empty
			// object, so every getter returns its default instead of throwing.
			if (param != null && !param.equals("")) {
				params = new JSONObject(BankUtils.decode(param));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getParam(String key, String defaultValue) {
		return params.getString(key, defaultValue);
	}

	@Override
	public String orderId() {
		return getParam("orderId", "");
	}

	@Override
	public String refAmount() {
		return getParam("refAmount", "");
	}

	@Override
	public String refInfo() {
		return getParam("refInfo", "");
	}

	@Override
	public String orderCurrency() {
		return getParam("orderCurrency", Html5Conf.ORDERCURRENCY);
	}

	@Override
	public String gateWay() {
		return "cbc";
	}

	@Override
	public String transId() {
		return getParam("transId", "");
	}

	@Override
	public String orderTime() {
		return getParam("orderTime", "");
	}
}
