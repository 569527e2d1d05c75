/*
 * Stand-in for ABC's merchant client (not served by any registry): a flat JSON message read by key.
 */
package com.abc.trustpay.client;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSON {

	private JSONObject json = new JSONObject();

	public void setJsonString(String text) {
		json = new JSONObject(text);
	}

	/** 字段的文本, 不存在时为"" */
	public String GetKeyValue(String key) {
		return json.optString(key, "");
	}

	@SuppressWarnings("rawtypes")
	public void WriteDictionary(LinkedHashMap map) {
		for (Object e : map.entrySet()) {
			json.put(String.valueOf(((Map.Entry) e).getKey()), ((Map.Entry) e).getValue());
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
