/*
 * Reads the app payment settings from the bank configuration on every call, passing "" as the
 * default value for each key.
 */
package com.alrilin.bank.weixin.app;

import com.alrilin.bank.BankUtils;

/**
 * 
 * APP支付配置类
 */
public class AppConf {

	public String WXAPP_APP_ID() {
		return BankUtils.getValue("weixin.app.appid", "");
	}

	public String WXAPP_PARTNER_ID() {
		return BankUtils.getValue("weixin.app.partner_id", "");
	}

	public String WXAPP_ORDERQUERY_URL() {
		return BankUtils.getValue("weixin.app.orderquery_url", "");
	}

	public String getSignKey() {
		return BankUtils.getValue("weixin.app.partner_key", "");
	}
}
