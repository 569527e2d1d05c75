/*
 * Reads the payment settings from configuration through BankUtils.getValue, passing an empty
 * default for each key. The key store and key alias getters are static, which lets PSBCUtils call
 * them from its static initializer. The URL and merchant code getters are instance methods,
 * reached through the order, notify and query classes that extend this class. File settings are
 * resolved under the psbc/ path prefix.
 */
package com.alrilin.bank.psbc.html5;

import com.alrilin.bank.BankUtils;

public class PSBCConfig {

	/**
	 * Computed once when the class loads; configured file names are appended to it directly, with
	 * no separator added.
	 */
	private static final String pathPrefix = BankUtils.getPath("psbc/");

	/**
	 * 邮储银行提供的证书文件(pfx)
	 */
	public static String PFX_FILE() {
		return pathPrefix + BankUtils.getValue("psbc.pfx.file", "");
	}

	/**
	 * 邮储银行提供的证书密码(pfx)
	 */
	public static String PFX_PASSWORD() {
		return BankUtils.getValue("pfx.password", "");
	}

	/**
	 * jks文件(pfx转换jks)
	 */
	public static String JKS_FILE() {
		return pathPrefix + BankUtils.getValue("psbc.jks.file", "");
	}

	/**
	 * jks文件密码(pfx转换jks)
	 */
	public static String JKS_PASSWORD() {
		return BankUtils.getValue("psbc.jks.password", "");
	}

	/**
	 * 获取商户私钥别名
	 */
	public static String MERCHANT_KEY_ALIAS() {
		return BankUtils.getValue("psbc.merchant.key.alias", "");
	}

	/**
	 * 获取商户私钥密码
	 */
	public static String MERCHANT_KEY_PASSWORD() {
		return BankUtils.getValue("psbc.merchant.key.password", "");
	}

	/**
	 * 获取支付平台公钥证书别名
	 */
	public static String PAYGATE_KEY_ALIAS() {
		return BankUtils.getValue("psbc.paygate.key.alias", "");
	}

	// ------------------【配置商户基本信息】-------------------------

	/** 商户自定义业务处理url */
	public String BACKENDURL() {
		return BankUtils.getValue("psbc.backendurl", "");
	}

	// ------------------【配置支付平台相关 URL】-------------------------

	/** 支付平台 交易支付访问地址 */
	public String JSPT_PAY_URL() {
		return BankUtils.getValue("psbc.jspt_pay_url", "");
	}

	public String ORDERQUERY_URL() {
		return BankUtils.getValue("psbc.orderquery_url", "");
	}

	// ------------------【配置其他】------------------------------------------

	/** 商户号 */
	public String MERCCODE() {
		// This code is signed as MercCode in both the form and the query, and OrderForm also
		// returns it as merId.
		return BankUtils.getValue("psbc.MercCode", "");
	}
}
