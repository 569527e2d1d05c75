/*
 * Supplies the gateway settings that the order, notify, query and refund classes inherit by
 * extending it. Each accessor calls BankUtils.getValue with a configuration key and a built-in
 * default on every call, so this class caches nothing. The charset, signing method and currency
 * are fixed constants rather than configurable keys.
 */
package com.alrilin.bank.cbc.html5;

import com.alrilin.bank.BankUtils;

/**
 * 配置文件
 * 
 */
public class Html5Conf {
	
	public String JSPT_PAY_URL() {
		return BankUtils.getValue("cbc.html5.jspt_pay_url","http://test.ezf123.com/jspt/payment/frontTransReq.action");
	}  //交易信息提交

	public String BACKENDURL() {
		// The default is empty, so unless this key is configured the payment form posts an empty
		// backEndUrl.
		return BankUtils.getValue("cbc.html5.backendurl", "");
	} //后台通知地址，业务系统内网URL，用于接收掌中付支付结果

	public String FRONTENDURL() {
		return BankUtils.getValue("cbc.html5.frontendurl", "");
	} //返回url
	
	public String PAY_VERSION() {
		return BankUtils.getValue("cbc.html5.pay_version", "2.0");
	} //交易信息提交版本号
	public String QUE_VERSION() {
		return BankUtils.getValue("cbc.html5.que_version", "2.0");
	} //订单查询版本号
	
	/**
	 * This key is read under the cbc prefix without the html5 segment that every other key here
	 * uses.
	 */
	public String PAY_TRANSTYPE() {
		return BankUtils.getValue("cbc.pay_transtype", "01");
	}
	
	public String JSPT_QUERY_URL() {
		return BankUtils.getValue("cbc.html5.jspt_query_url","http://test.ezf123.com/jspt_query/payment/back-order-query.action");
	} //订单查询地址

	public String REFUND_PAY_URL() {
		return BankUtils.getValue("cbc.html5.refund_pay_url", "http://test.ezf123.com/jspt/payment/order-refund.action");
	} // 退货交易信息提交
	
	public String REFUND_QUERY_URL() {
		return BankUtils.getValue("cbc.html5.refund_query_url", "http://test.ezf123.com/jspt_query/payment/back-refund-query.action");
	} //退货查询

	public String REF_PAY_VERSION() {
		return BankUtils.getValue("cbc.html5.ref_pay_version", "2.0");
	} //退款版本
	
	public String REF_QUE_VERSION() {
		return BankUtils.getValue("cbc.html5.ref_que_version", "2.0");
	} //退款查询版本
	
	public String REF_TRANSTYPE() {
		return BankUtils.getValue("cbc.html5.ref_transtype", "02");
	} //退货交易类型
	
	public String BACKTRANS_URL() {
		return BankUtils.getValue("cbc.html5.backtrans_url", "http://test.ezf123.com/jspt/payment/backTransReq.action");
	} //后台交易地址
	
	public String BILL_DOWNLOAD_URL() {
		return BankUtils.getValue("cbc.html5.bill_download_url", "http://test.ezf123.com/jspt/download/fileDownloadReq.action");
	} //对账文件下载地址
	
	public String BILL_DOWNLOAD_VERSION() {
		return BankUtils.getValue("cbc.html5.bill_download_version", "2.0");
	} //对账文件下载版本号
	
	public String BILL_DOWNLOAD_TRANSCODE01() {
		return BankUtils.getValue("cbc.html5.bill_download_transcode01", "F001");
	} //下载支付交易对账文件
	
	public String BILL_DOWNLOAD_TRANSCODE02() {
		return BankUtils.getValue("cbc.html5.bill_download_transcode02","F002");
	} //下载退货交易对账文件
	
	public String MERID() {
		return BankUtils.getValue("cbc.html5.merid","10001");
	} //商户代码

	public String DEFAULTBANKNUMBER() {
		return BankUtils.getValue("cbc.html5.defaultBankNumber","999");
	} //默认支付

	public String SIGNKEY() {
		return BankUtils.getValue("cbc.html5.signkey","8888888888888");
	}//签名验签key

	/**
	 * OrderForm, OrderQuery and Refund pass this charset into request signing, and Refund also
	 * uses it for HTTP encoding.
	 */
	public static final String CHARSET = "UTF-8"; // 字符编码
	
	/**
	 * Refund compares this constant to choose how a response is validated, so with MD5 only the
	 * MD5 branch ever runs.
	 */
	public static final String SIGNMETHOD = "MD5"; // 签名算法

	public static final String ORDERCURRENCY = "156"; // 交易币种[人民币]

}
