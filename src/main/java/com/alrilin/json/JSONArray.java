/*
 * Overrides getJSONObject so elements come back as this package's JSONObject, rebuilt from the
 * element's JSON text.
 */
package com.alrilin.json;

/**
 * JSON数组, 基于org.json; getJSONObject返回本包类型
 */
public class JSONArray extends org.json.JSONArray {

	public JSONArray() {
		super();
	}

	public JSONArray(String source) {
		super(source);
	}

	@Override
	public JSONObject getJSONObject(int index) {
		return new JSONObject(super.getJSONObject(index).toString());
	}
}
