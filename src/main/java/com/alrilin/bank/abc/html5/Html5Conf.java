/*
 * Holds the settings shared by the html5 order, notify and query classes: a fixed currency code
 * and charset, plus the merchant id and notify address, both read from configuration with built-in
 * fallbacks.
 */
package com.alrilin.bank.abc.html5;

import com.alrilin.bank.BankUtils;

public class Html5Conf {
	
	public static final String ORDERCURRENCY = "156";
	public static final String CHARSET = "UTF-8";
	/**
	 * 商户号
	 * @return
	 */
	public String MERID() {
		 
		return BankUtils.getValue("abc.html5.merid", "YOUR_MERCHANT_ID");
	}
	
	/**
	 * 支付结果通知地址
	 * @return
	 */
	public String ResultNotifyURL() {
		 
		return BankUtils.getValue("abc.html5.ResultNotifyURL", "http://192.168.1.200:9010/bank/abc/html5/payresult.jsp");
	}

}
