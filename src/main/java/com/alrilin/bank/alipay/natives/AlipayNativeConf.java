/*
 * Reads Alipay face-to-face payment settings from BankUtils configuration under "alipay.native."
 * keys and builds one shared AlipayClient from them. Subclasses call getInstance before using
 * mAlipayClient directly. The client is cached in a static field, so the gateway, app id and keys
 * read at first creation stay in use for the rest of the process. Each getter returns an empty
 * string, or false for the sandbox flag, when its key is absent.
 */
package com.alrilin.bank.alipay.natives;

import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alrilin.bank.BankUtils;

/**
 * 支付宝当面付配置
 */
public class AlipayNativeConf {

	/**
	 * Shared by every subclass and instance; null until the first getInstance call.
	 */
	public static AlipayClient mAlipayClient;
	
	/**
	 * 获取支付宝客户端实例
	 */
	public AlipayClient getInstance() {
		if (mAlipayClient == null) {
			// Request format "json" and sign type "RSA2" are fixed here rather than configured.
			mAlipayClient = new DefaultAlipayClient(GATEWAY(), APP_ID(), APP_PRIVATE_KEY(), "json", CHARSET(),ALIPAY_PUBLIC_KEY(),"RSA2");
		}
		return mAlipayClient;
	}
	

    // 字符编码格式
    public String CHARSET(){
        return "UTF-8";
    }
    
    //是否沙箱环境
    public boolean SANDBOX(){
    	return BankUtils.getBoolean("alipay.native.sandbox",false);
    }
    
    //支付宝请求网关
    public String GATEWAY(){
    	// The sandbox flag decides which of the two gateway keys is read.
    	return SANDBOX() ?BankUtils.getValue("alipay.native.getway_sandbox",""):BankUtils.getValue("alipay.native.getway","");
    }
    
    //收款账号支付宝合作伙伴id
    public String SELLER_ID(){
    	return BankUtils.getValue("alipay.native.seller_id","");
    }
    
    //收款支付宝邮箱
    public String SELLER_EMAIL(){
    	return BankUtils.getValue("alipay.native.seller_email","");
    }

    //支付宝应用id
    public String APP_ID(){
    	return BankUtils.getValue("alipay.native.appid","");
    }
    
    // 商户私钥
    public String APP_PRIVATE_KEY(){
    	return BankUtils.getValue("alipay.native.app_private_key","");
    }

    // 支付宝公钥/验签串
    public String ALIPAY_PUBLIC_KEY(){
    	return BankUtils.getValue("alipay.native.alipay_public_key","");
    }
    
    // 异步通知url
    public String NOTIFY_URL(){
    	return BankUtils.getValue("alipay.native.paynotify_url","");
    }

}
