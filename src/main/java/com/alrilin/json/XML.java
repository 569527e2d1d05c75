/*
 * Passing true keeps element text as strings, e.g. 007 stays "007".
 */
package com.alrilin.json;

/**
 * XML转JSON, 元素文本保持字符串
 */
public class XML {

	public static JSONObject toJSONObject(String xml) {
		return new JSONObject(org.json.XML.toJSONObject(xml, true).toString());
	}
}
