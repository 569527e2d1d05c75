/*
 * Helpers for an XML-based payment API: an MD5 request signature, map-to-XML serialisation, and
 * XML parsing into a map or JSONObject.
 */
package com.alrilin.bank.weixin;

import com.alrilin.json.JSONObject;
import com.alrilin.json.XML;

import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Hex;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 微信支付工具类
 */
public class WXUtils {

	/**
	 * 随机字符串
	 */
	public static String getNonceStr() {
		// Gives 32 hex characters: a random UUID with its four hyphens removed.
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * MD5签名: 参数按键排序, 去掉空值和sign, k=v&...&key=KEY, 大写十六进制
	 */
	public static String getSign(Map<?, ?> map, String key) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<?, ?> e : new TreeMap<Object, Object>(map).entrySet()) {
			// Null or empty values and the sign key itself are left out; e.g. {b=2, a=1, c=,
			// sign=X} with key K hashes a=1&b=2&key=K.
			String value = e.getValue() == null ? "" : e.getValue().toString();
			if (!value.equals("") && !e.getKey().equals("sign")) {
				text.append(e.getKey()).append('=').append(value).append('&');
			}
		}
		text.append("key=").append(key);
		try {
			return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))).toUpperCase();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Map转XML
	 */
	public static String mapToXml(Map<?, ?> map) {
		StringBuilder xml = new StringBuilder("<xml>");
		for (Map.Entry<?, ?> e : map.entrySet()) {
			// Each value is wrapped in CDATA, so & and < in it need no escaping; elements follow
			// the map's own iteration order.
			xml.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append('>');
		}
		return xml.append("</xml>").toString();
	}

	/**
	 * XML(&lt;xml&gt;的子元素)转Map
	 * 
	 * @param keepEmpty 是否保留空值
	 */
	public static Map<String, String> xmlToMap(String xml, boolean keepEmpty) {
		// Only direct children of the root are read; a parse failure is printed and the entries
		// collected so far, possibly none, are returned.
		Map<String, String> map = new TreeMap<String, String>();
		try {
			Iterator<?> it = new SAXReader().read(new StringReader(xml)).getRootElement().elementIterator();
			while (it.hasNext()) {
				Element e = (Element) it.next();
				if (keepEmpty || !e.getText().equals("")) {
					map.put(e.getName(), e.getText());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * XML转JSON
	 */
	public static JSONObject xmlToJson(String xml) {
		return XML.toJSONObject(xml);
	}
}
