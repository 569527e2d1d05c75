/*
 * Reads the Alipay app-payment settings from BankUtils configuration keys and lazily builds one
 * shared AlipayClient from them. Each string getter returns "" when its key is unset, and SANDBOX
 * defaults to false. Subclasses check the settings they need first and then call getInstance,
 * which must run before the static alipayClient is used.
 */
package com.alrilin.bank.alipay.app;

import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alrilin.bank.BankUtils;

public class AlipayConf {

	/**
	 * Static, so one client is shared by every subclass and instance; once built, later
	 * configuration changes do not reach it.
	 */
	public static AlipayClient alipayClient = null;
	public void getInstance(){
		// Gateway, keys and charset are read only on this first call, with JSON format and RSA2
		// signing.
		if(alipayClient==null)alipayClient=new DefaultAlipayClient(GATEWAY(), APP_ID(), APP_PRIVATE_KEY(), "json", CHARSET(), ALIPAY_PUBLIC_KEY(), "RSA2");
	}
	

	/**
	 * 获取支付宝APPID
	 * @return
	 */
	public String APP_ID() {
		return BankUtils.getValue("alipay.app.appid", "");
	}
	
	/**
	 * 获取支付宝商户收款人id
	 * @return
	 */
	public String SELLER_ID() {
		return BankUtils.getValue("alipay.app.seller_id", "");
	}
	
	/**
	 * 获取支付宝商户收款人账号
	 * @return
	 */
	public String SELLER_EMAIL() {
		return BankUtils.getValue("alipay.app.seller_email", "");
	}
	
	/**
	 * 获取支付宝网关
	 * @return
	 */
	public String GATEWAY() {
		// The sandbox flag picks which of the two gateway keys is read.
		if(SANDBOX())return BankUtils.getValue("alipay.app.getway_sandbox", "");
		return BankUtils.getValue("alipay.app.getway", "");
	}
	
	/**
	 * 获取支付宝是否为沙箱测试
	 * @return
	 */
	public boolean SANDBOX() {
		return BankUtils.getBoolean("alipay.app.sandbox", false);
	}
	
	/**
	 * 获取应用私钥
	 * @return
	 */
	public String APP_PRIVATE_KEY() {
		return BankUtils.getValue("alipay.app.app_private_key", "");
	}
	
	/**
	 * 获取支付宝公钥
	 * @return
	 */
	public String ALIPAY_PUBLIC_KEY() {
		return BankUtils.getValue("alipay.app.alipay_public_key", "");
	}
	/**
	 * 获取字符集
	 * @return
	 */
	public String CHARSET() {
		return "UTF-8";
	}
	
	/**
	 * 获取支付成功后，异步通知地址
	 * @return
	 */
	public String NOTIFY_URL() {
		return BankUtils.getValue("alipay.app.paynotify_url", "");
	}
}
