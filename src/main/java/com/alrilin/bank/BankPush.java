/*
 * Task, through BankTaskImpl, that sends one push message. The constructor fills data from the
 * given item, and runTask builds a request from its loginid, subject, message and deviceid, signs
 * it and posts it as the data form field to push.host plus /pushService.cgi. Any failure is
 * recorded asynchronously as a SYSTEM exception linked to the item's orderId.
 */
package com.alrilin.bank;

import com.alrilin.httpclient.v45.HttpConnManager;
import com.alrilin.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 推送消息
 * 
 */
public class BankPush extends BankTaskImpl {

	private JSONObject data = null;

	public BankPush(JSONObject item) {
		data = new JSONObject();
		objectCopy(data, item);
	}

	/**
	 * 发送消息推送
	 */
	private synchronized void sendPush() {
		JSONObject json = new JSONObject();
		json.put("service", "push");
		json.put("userid", data.getString("loginid", "")); // 用户登录名称
		json.put("subject", data.getString("subject", ""));// 消息主题
		json.put("message", data.getString("message", "")); // 消息内容
		json.put("tokenid", data.getString("deviceid", "")); // 设备串号
		json.put("msgtype", "1"); //消息推送方式 0 sdk 1 一体化
		json.put("msglb", "3"); //推送应用ID
		json.put("priority", 10);//自定义消息 10
		try {
			//签名
			TreeMap<String, String> map = new TreeMap<String, String>();
			// Fields are sorted by key through the TreeMap and appended as &key=value after the
			// hex MD5 of push.signkey, then the whole string is hashed again, e.g.
			// md5(md5(signkey)+"&message=...&msglb=3&msgtype=1..."); sign is added afterwards, so
			// it is not covered.
			for (Iterator<String> itr = json.keys(); itr.hasNext();) {
				String key = itr.next();
				map.put(key, json.getString(key));
			}
			String sign = md5(BankUtils.getValue("push.signkey", ""));
			for (String key : map.keySet()) {
				sign += "&" + key + "=" + map.get(key);
			}
			json.put("sign", md5(sign));
			
			// 发送消息
			String urlString = BankUtils.getValue("push.host", "") + "/pushService.cgi";

			Map<String, String> params = new Hashtable<String, String>();
			params.put("data", json.toString());
			HttpConnManager.sendPost(urlString, null, params, "UTF-8");
		} catch (Exception e) {
			BankException.writeThread(BankException.ErrorType.SYSTEM, data.getString("orderId", ""), "创建推送失败", e.getMessage());
		}
	}

	@Override
	public void runTask() {
		sendPush();
	}

	/**
	 * MD5摘要方法
	 * 
	 * @param content
	 * @return
	 */
	private String md5(String content) {
		// If hashing fails the input is returned unhashed.
		String md5 = content;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(content.getBytes("UTF-8"));
			byte btInput[] = md.digest();
			md5 = toHex(btInput);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return md5;
	}

	/**
	 * 字节转换成十六进制字符串
	 * 
	 * @param bytes
	 * @return
	 */
	private String toHex(byte[] bytes) {
		String result = "";
		String hex = null;
		for (int i = 0; i < bytes.length; i++) {
			// & 0xFF reads the byte as unsigned and single digits get a leading zero: byte -1
			// gives ff and byte 10 gives 0a, so 16 digest bytes make 32 characters.
			hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() == 1) {
				result += "0";// 一位填零
			}
			result += hex;
		}
		return result;
	}

}
