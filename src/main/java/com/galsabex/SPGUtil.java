/*
 * Sends a JSON POST to the server whose base address is configured as spg.address, taking the path
 * from the caller's "url" key and wrapping the caller's object as "params" beside a configured
 * "header" object. It returns the raw response text. The "url" entry stays inside data, so it is
 * also sent within params.
 */
package com.galsabex;

import com.alrilin.bank.BankUtils;
import com.alrilin.httpclient.v45.HttpConnManager;
import com.alrilin.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;

public class SPGUtil {
	public static String sendPost(JSONObject data) throws Exception {
		String baseUrl=BankUtils.getValue("spg.address", "");
		String url=baseUrl+data.getString("url");
		// The check runs after the URL is built, but it still stops an unset address before any
		// request goes out.
		if(baseUrl.equals("")) throw new Exception("服务器地址未设置");
		
		
		JSONObject jdata=new JSONObject();
		JSONObject header=new JSONObject(BankUtils.getString("spg.writeoff_header", "{}"));
		jdata.put("header", header);
		jdata.put("params", data);
		

		final Map<String, String> headerMap = new HashMap<String, String>();
	
		headerMap.put("Content-type",
				"application/json; charset=utf-8");
		headerMap.put("Accept", "application/json");
		
		// Timeouts are in milliseconds: up to 15 s waiting for response data, and 5 s each to
		// connect and to obtain a pooled connection.
		RequestConfig.Builder configBuilder = RequestConfig.custom();
		configBuilder.setSocketTimeout(15000);
		configBuilder.setConnectTimeout(5000);
		configBuilder.setConnectionRequestTimeout(5000);
		
		return HttpConnManager.sendPost(url,configBuilder.build(), headerMap, jdata.toString(), "UTF-8");
	}
}
