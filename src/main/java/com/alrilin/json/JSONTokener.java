/*
 * Only objects are converted, rebuilt from their JSON text; arrays and scalar values pass through
 * unchanged.
 */
package com.alrilin.json;

/**
 * JSON文本解析, 对象返回本包的JSONObject
 */
public class JSONTokener extends org.json.JSONTokener {

	public JSONTokener(String source) {
		super(source);
	}

	@Override
	public Object nextValue() {
		Object value = super.nextValue();
		if (value instanceof org.json.JSONObject) {
			return new JSONObject(value.toString());
		}
		return value;
	}
}
