/*
 * Extends the org.json object with getters that take defaults and with getters that convert nested
 * values to this package's types in place.
 */
package com.alrilin.json;

import java.util.Map;

/**
 * JSON对象, 基于org.json; getString取任意值的文本, 嵌套对象和数组返回本包类型
 */
public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
		super();
	}

	public JSONObject(String source) {
		super(source);
	}

	public JSONObject(Map<?, ?> map) {
		super(map);
	}

	@Override
	public String getString(String key) {
		return get(key).toString();
	}

	public String getString(String key, String defaultValue) {
		return optString(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return optInt(key, defaultValue);
	}

	@Override
	public JSONObject getJSONObject(String key) {
		// A nested value of the parent type is copied once through its JSON text and stored back
		// under the same key, so later calls get that same instance and changes to it show in this
		// object.
		Object value = get(key);
		if (!(value instanceof JSONObject)) {
			value = new JSONObject(super.getJSONObject(key).toString());
			put(key, value);
		}
		return (JSONObject) value;
	}

	@Override
	public JSONArray getJSONArray(String key) {
		Object value = get(key);
		if (!(value instanceof JSONArray)) {
			value = new JSONArray(super.getJSONArray(key).toString());
			put(key, value);
		}
		return (JSONArray) value;
	}
}
