/*
 * Stand-in for ABC's merchant client (not served by any registry): the order query.
 */
package com.abc.trustpay.client.ebus;

import com.abc.trustpay.client.JSON;
import com.abc.trustpay.client.TrustPayClient;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class QueryOrderRequest {

	public LinkedHashMap<String, String> queryRequest = new LinkedHashMap<String, String>();

	public JSON postRequest() throws Exception {
		JSONObject message = new JSONObject(queryRequest);
		message.put("TrxType", "Query");
		return TrustPayClient.post(message);
	}
}
