/*
 * Holds the settings for this gateway's HTML5 payment. The currency and charset constants, the
 * certificate paths and the certificate passwords are read once, when the class loads. The
 * merchant id and the URLs are looked up from configuration each time their method is called.
 * OrderForm and OrderQuery extend this class to call those methods.
 */
package com.alrilin.bank.sxnxs.html5;

import com.alrilin.bank.BankUtils;

public class Html5Conf{	
	/**
	 * Declared first because pfx_path and cert_path are built from it during static
	 * initialization, and Java does not allow a static field to be referenced by simple name
	 * before its declaration.
	 */
	private static final String basePath = BankUtils.getPath("sxnxs/");
	//交易币种
	public static final String ORDERCURRENCY = "CNY";
	//默认utf-8字符集
	public static final String CHARSET = "UTF-8";	
	//数字签名的私钥文件路径
	public static String pfx_path = basePath + BankUtils.getValue("sxnxs.html5.pfx_path","");
	//返回私钥证书密钥
	public static String pfx_pwd = BankUtils.getValue("sxnxs.html5.pfx_pwd","");
	//返回公钥证书路径
	public static String cert_path = basePath + BankUtils.getValue("sxnxs.html5.cert_path","");
	//公钥证书类型
	public static final String cert_type = BankUtils.getValue("sxnxs.html5.cert_type","");
	//返回公钥证书密钥
	public static final String cert_pwd = BankUtils.getValue("sxnxs.html5.cert_pwd","");
	
	/********************************银行配置参数*********************************/
	//商户号码
	public String MERID(){
		return BankUtils.getValue("sxnxs.html5.merid","");
	}
	//交易跳转地址
	public String frontURL(){
		return BankUtils.getValue("sxnxs.html5.frontURL","");
	}
	//交易后台通知地址
	public String backURL(){
		return BankUtils.getValue("sxnxs.html5.backURL","");
	}
	//表单提交地址
	public String fullGetWay(){
		return BankUtils.getValue("sxnxs.html5.fullGetWay","");
	}
	//后台查询地址
	public String backPayRequestUrl(){
		// Reads the orderQueryWay key; OrderQuery appends "1" to this value before posting to it.
		return BankUtils.getValue("sxnxs.html5.orderQueryWay","");
	}
}
