/*
 * Turns a request JSON string into an auto-submitting HTML payment form and records the order. The
 * constructor decodes the string with BankUtils.decode, parses it and calls buildForm. buildForm
 * gathers fields from configuration and getParam, signs them with SxnxsUtils.sign and renders HTML
 * that posts to fullGetWay. It then hands this object to OrderHandler.saveOrder, which reads the
 * OrderImpl getters below. Any failure replaces formHtml with a red message through fail, so
 * orderForm returns either the form or that message.
 */
package com.alrilin.bank.sxnxs.html5;

import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.OrderHandler;
import com.alrilin.bank.impl.OrderImpl;
import com.alrilin.bank.sxnxs.SxnxsUtils;
import com.alrilin.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class OrderForm extends Html5Conf implements OrderImpl{

	/**
	 * Starts as an empty object so it is never null for getParam, even when the constructor
	 * returns early.
	 */
	private JSONObject params = new JSONObject();
	
	private String formHtml = "";
	
	/*
		"orderId":"业务订单号",
		"orderName":"订单名称",
		"orderAmount":"订单金额"
		//透传信息
		"orderParam":"透传信息",
	 */
	public OrderForm(String json) {
		try {
			//1.解释json获取请求参数
			if(json == null || json.equals("")){
				// A null or empty input builds no form and saves no order; formHtml holds only the
				// message.
				fail("构建支付表单失败,参数缺少");
				return;
			}			
			this.params = new JSONObject(BankUtils.decode(json));
			//2.构建支付表单
			buildForm();
		}catch (Exception e) {
			e.printStackTrace();
			fail("构建支付表单处理失败");
		}
	}
	
	//获取提交参数
	@Override
	public String getParam(String key,String defaultValue){
		// A missing key, a JSON null or an empty string all yield defaultValue; for example, with
		// {"orderAmount":""}, getParam("orderAmount","0") returns "0".
		return (params.isNull(key) || params.getString(key,"").equals("")) ? defaultValue: params.getString(key,defaultValue);
	}

	
	@Override
	public String orderForm() {
		return formHtml;
	}
	
	private void buildForm(){
		try {			
			//1.构建表单参数
			Map<String,String> formMap = new HashMap<>();
			formMap.put("merchId", MERID());
			// Today's date as eight digits, year, month, day.
			formMap.put("merchDate", Logs.getFormat("yyyyMMdd").format(new Date()));
			formMap.put("merchOrderId", ordId());
			formMap.put("orderName", ordName());
			formMap.put("ccy", ORDERCURRENCY);
			// Sends the raw orderAmount string, whereas ordAmount() converts the same value with
			// BankUtils.toMoneyFen.
			formMap.put("txnAmt", getParam("orderAmount","0"));
			formMap.put("orderTime", ordTime());
			formMap.put("frontURL", frontURL());
			formMap.put("backURL", this.backURL());
			formMap.put("orderRemark", "缴费订单");
			// The unused fields go as empty strings, and signMsg is an empty placeholder before
			// signing.
			formMap.put("rollingBill", "");
			formMap.put("powerUnit", "");
			formMap.put("emploreeId", "");
			formMap.put("custermId", "");
			formMap.put("tranType", "");
			formMap.put("merChantInBank", "");
			formMap.put("bankId", "");
			formMap.put("custIp", "");
			formMap.put("serverIp", "");
			formMap.put("powerConsump", "");
			formMap.put("operType", "");
			formMap.put("usingPeriod", "");
			formMap.put("signMsg", "");
			// The signed map is what createAutoFormSubmitHtml renders into hidden form fields, and
			// saving happens only after the HTML is built.
			Map<String, String> sign = SxnxsUtils.sign(formMap,"utf-8");
			//2.拉起表单提交HTML
			formHtml = SxnxsUtils.createAutoFormSubmitHtml(fullGetWay(),sign,CHARSET);
			//3.保存到数据库
			OrderHandler.saveOrder(this);
		} catch (Exception e) {		
			e.printStackTrace();
			// Prefers the cause's message when there is one, and logs it under the order id.
			BankException.writeThread(BankException.ErrorType.ORDERFORM, ordId(),"创建表单失败",
					e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			// Overwrites formHtml even when the form was already rendered and only saving failed,
			// so the caller never gets a form for an unsaved order.
			fail("请求支付订单失败,请重新打开!");
		}
	}

	/**
	 * Wraps the message in a one-cell table as centered red text and stores it in formHtml, which
	 * orderForm returns.
	 */
	private void fail(Object object){
		StringBuffer outhtml = new StringBuffer();
		outhtml.append("<BR>");
		outhtml.append("<table width='100%' cellspacing='5px' cellpadding='5'>");
		outhtml.append("<tr>");
		outhtml.append("<td>");
		outhtml.append("<div style='font-size:18px; color:red; text-align:center;' id='tipMessage'>");
		outhtml.append(object.toString());
		outhtml.append("</div>");
		outhtml.append("</td>");
		outhtml.append("</tr>");
		outhtml.append("</table>");
		formHtml = outhtml.toString();
	}
	
	//订单编号
	@Override
	public String ordId() {
		// Without orderId, the id defaults to the current time as twelve digits, from year to
		// minute.
		return getParam("orderId",Logs.getFormat("yyyyMMddHHmm").format(new Date()));
	}

	@Override
	public String ordName() {
		return getParam("orderName","支付订单");
	}

	//订单时间
	@Override
	public String ordTime() {
		return getParam("orderTime",BankUtils.currentTime());
	}

	//订单金额
	@Override
	public int ordAmount() {
		return BankUtils.toMoneyFen(getParam("orderAmount","0"));
	}

	//订单币种
	@Override
	public String ordCurrency() {
		return ORDERCURRENCY;
	}

	//用户id
	@Override
	public String ordBody() {
		// Returns the same userId value as userId().
		return getParam("userId","");
	}

	//订单状态
	@Override
	public String ordState() {
		// Every new order is reported with state "0".
		return "0";
	}

	//交易类型
	@Override
	public String ordType() {
		return ORDTYPE_PAY;
	}

	@Override
	public String ordDetail() {
		return "";
	}

	@Override
	public String ordParam() {
		return getParam("orderParam","");
	}
	
	//商户id
	@Override
	public String merId() {
		return MERID();
	}

	//用户id
	@Override
	public String userId() {
		return getParam("userId","");
	}

	//扩展参数
	@Override
	public String loginId() {
		return getParam("loginId","");
	}

	//组织id
	@Override
	public String orgId() {
		return getParam("orgId","");
	}

	//接口类型
	@Override
	public String gateWay() {
		return "sxnxs";
	}

	@Override
	public String payType() {
		return "html5";
	}

	//设备id
	@Override
	public String deviceId() {
		return getParam("deviceId","");
	}

	@Override
	public String linkId() {
		return getParam("linkId","");
	}

	@Override
	public String businessType() {
		return getParam("businessType","");
	}

	@Override
	public int caseAmount() {
		return BankUtils.toMoneyFen(getParam("caseAmount","0"));
	}

	@Override
	public int couponAmount() {
		return BankUtils.toMoneyFen(getParam("couponAmount","0"));
	}

	@Override
	public int couponCount() {
		// Integer.parseInt throws NumberFormatException on any non-integer text, such as "2.0".
		return Integer.parseInt(getParam("couponCount","0"));
	}

}
