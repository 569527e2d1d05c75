/*
 * Supplies the native-payment settings read from configuration and picks the signing key. Normally
 * that is the configured partner key; when the sandbox flag is on, it is a sandbox key held in one
 * static field shared by every instance and loaded on first use. Loading takes a configured
 * sandbox key if present, and otherwise requests one from the sandbox endpoint.
 */
package com.alrilin.bank.weixin.natives;

import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.weixin.WXUtils;
import com.alrilin.httpclient.v45.HttpConnManager;
import com.alrilin.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * 
 * 扫码支付配置类
 */
public class NativeConf {
	
	public String WXNATIVE_APP_ID() {
		return BankUtils.getValue("weixin.native.appid", "");
	}
	
	public String WXNATIVE_PARTNER_ID() {
		return BankUtils.getValue("weixin.native.partner_id", "");
	}

	public String WXNATIVE_PARTNER_KEY() {
		return BankUtils.getValue("weixin.native.partner_key", "");
	}
	
	public String WXNATIVE_PAY_URL() {
		return BankUtils.getValue("weixin.native.pay_url", "");
	}

	public String WXNATIVE_PAYNOTIFY_URL() {
		return BankUtils.getValue("weixin.native.paynotify_url", "");
	}

	public String WXNATIVE_ORDERQUERY_URL() {
		return BankUtils.getValue("weixin.native.orderquery_url", "");
	}
	
	private static String sandboxKey = null;
	
	public String getSignKey() {
		// The sandbox flag is read on each call, while a loaded sandbox key stays in the static
		// field once assigned.
		boolean sandbox_new = BankUtils.getBoolean("weixin.native.sendboxnew", false);
		if (sandbox_new) {
			if (sandboxKey == null) {
				this.loadSandboxKey();
			}
			return sandboxKey;
		}
		return this.WXNATIVE_PARTNER_KEY();
	}
	
	/**
	 * 加载沙盒密钥
	 */
	private void loadSandboxKey() {
		// 密钥取完后才赋给sandboxKey, 其它线程不会用到中间的空值
		String key = "";
		try {
			key = BankUtils.getValue("weixin.native.sendboxnew_key", "");
			// A configured key returns early, and the finally block still assigns it, so no
			// request is made.
			if (!key.trim().equals("")) {
				return;
			}
			String url = "https://api.mch.weixin.qq.com/sandboxnew/pay/getsignkey";
			Map<Object, Object> params = new TreeMap<Object, Object>();
			params.put("mch_id", WXNATIVE_PARTNER_ID());
			params.put("nonce_str", WXUtils.getNonceStr());
			// The request is signed with the partner key, since the sandbox key is what is being
			// fetched.
			params.put("sign", WXUtils.getSign(params, WXNATIVE_PARTNER_KEY()));
			
			String resp = HttpConnManager.sendPost(url, WXUtils.mapToXml(params));

			JSONObject jRet = WXUtils.xmlToJson(resp).getJSONObject("xml");
			if (jRet.getString("return_code", "").equals("SUCCESS")) {
				key = jRet.getString("sandbox_signkey", "");
			} else {
				// On failure sandboxKey gets the empty configured value, so it is not null and
				// no later call fetches it again.
				Logs.e(jRet);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Assigning in finally means even an exception leaves a non-null value, so the load
			// runs at most once per static lifetime unless another thread races in first.
			sandboxKey = key;
		}
	}
	
}
