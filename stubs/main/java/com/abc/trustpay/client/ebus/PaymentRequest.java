/*
 * Stand-in for ABC's merchant client (not served by any registry): the payment request.
 */
package com.abc.trustpay.client.ebus;

import com.abc.trustpay.client.JSON;
import com.abc.trustpay.client.TrustPayClient;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class PaymentRequest {

	public LinkedHashMap<String, String> dicOrder = new LinkedHashMap<String, String>();
	@SuppressWarnings("rawtypes")
	public LinkedHashMap<Integer, LinkedHashMap> orderitems = new LinkedHashMap<Integer, LinkedHashMap>();
	public LinkedHashMap<String, String> dicRequest = new LinkedHashMap<String, String>();

	public JSON postRequest() throws Exception {
		JSONObject message = new JSONObject(dicRequest);
		message.put("TrxType", "PayReq");
		message.put("Order", new JSONObject(dicOrder));
		message.put("OrderItems", orderitems.values());
		return TrustPayClient.post(message);
	}
}
