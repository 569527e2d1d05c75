/*
 * Builds an ABC html5 payment order from a JSON string and turns the bank's answer into HTML for
 * the buyer. The constructor decodes and parses the JSON into params. buildForm then fills the
 * order, item and request maps of a PaymentRequest and posts it. It stores either a redirect
 * script to the returned payment URL or a red error block in html, which orderForm returns. Most
 * order getters read params through getParam, so the order saved by OrderHandler reflects the same
 * input that was sent to the bank.
 */
package com.alrilin.bank.abc.html5;

import com.abc.trustpay.client.JSON;
import com.abc.trustpay.client.ebus.PaymentRequest;
import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.OrderHandler;
import com.alrilin.bank.impl.OrderImpl;
import com.alrilin.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashMap;

public class OrderForm extends Html5Conf implements OrderImpl {
	
	private JSONObject params = new JSONObject();
	
	private String html="";

	/**
	 * A null or empty argument skips the bank call and leaves only an error message in html. An
	 * exception while decoding, parsing or building is printed and replaced by a generic failure
	 * message, so callers get HTML instead of an exception from these steps.
	 */
	public OrderForm(String json) {
		try {
			if(json==null||json.equals("")) {
				showMessage("构建支付表单失败,参数缺少");
			} else {
				json = BankUtils.decode(json);
				params = new JSONObject(json);
				buildForm();
			}
		} catch (Exception e) {
			e.printStackTrace();
			showMessage("构建支付表单处理失败");
		}
	}
	
	/**
	 * 获取字符串参数
	 * @param key
	 * @param defval
	 * @return
	 */
	@Override
	public String getParam(String key, String defval) {
		
		// A key that is absent, JSON null or an empty string yields defval in each case, so blank
		// input is treated the same as missing input.
		if (params.isNull(key) || params.getString(key, "").equals("")) {

			return defval;
			
		} else {

			return params.getString(key, defval);
		}

	}
	
	@Override
	public String orderForm() {
		 
		// Set during construction to either a redirect script or an error table; later calls
		// return it without rebuilding.
		return html;
	}

	/** 
	 * 构建订单请求信息
	 */
	private void buildForm() {
		
		
		try {

			PaymentRequest paymentRequest=new PaymentRequest();
        	//一级商户自定义参数
            String PayTypeID = "ImmediatePay"; //直接支付
			paymentRequest.dicOrder.put("PayTypeID", PayTypeID);
			 Date date=new Date();
			// Date and time are formatted from one Date instance, so the two fields cannot
			// straddle a clock tick.
			paymentRequest.dicOrder.put("OrderDate", Logs.getFormat("yyyy/MM/dd").format(date));
			paymentRequest.dicOrder.put("OrderTime", Logs.getFormat("HH:mm:ss").format(date));
			paymentRequest.dicOrder.put("orderTimeoutDate", "");
			// ordId() returns the caller's orderId or, when that is blank, the id generated in
			// defaultOrderId. Field initializers run before the constructor body, so that id is
			// already set here, and the saved order carries the same number.
			paymentRequest.dicOrder.put("OrderNo", ordId());
			paymentRequest.dicOrder.put("CurrencyCode", ORDERCURRENCY);
			// The amount goes to the bank as the caller's string, defaulting to "0"; only
			// ordAmount converts it, through BankUtils.toMoneyFen.
			paymentRequest.dicOrder.put("OrderAmount",getParam("orderAmount", "0"));
			paymentRequest.dicOrder.put("Fee", getParam("Fee", ""));//  手续费
			paymentRequest.dicOrder.put("OrderDesc", getParam("OrderDesc", ""));//  订单描述
			paymentRequest.dicOrder.put("OrderURL", getParam("OrderURL", ""));//  订单URL
			paymentRequest.dicOrder.put("ReceiverAddress", getParam("ReceiverAddress", ""));//  收货地址
			//分期付款参数
			paymentRequest.dicOrder.put("InstallmentMark", "0");
			if(getParam("InstallmentMark", "")=="1"&&PayTypeID.equals("DividedPay")){
				paymentRequest.dicOrder.put("InstallmentCode", getParam("InstallmentCode", ""));
				paymentRequest.dicOrder.put("InstallmentNum", getParam("InstallmentNum", ""));
			}
			paymentRequest.dicOrder.put("CommodityType", getParam("CommodityType", "0202"));
			paymentRequest.dicOrder.put("BuyIP", getParam("BuyIP", ""));
			paymentRequest.dicOrder.put("ExpiredDate", getParam("ExpiredDate", ""));
			Logs.d(paymentRequest.dicOrder);
			//二级商户自定义参数
			@SuppressWarnings("rawtypes")
			LinkedHashMap sub = new LinkedHashMap();
			sub.put("SubMerName", "测试二级商户1");
			sub.put("SubMerId", "12345");
			sub.put("SubMerMCC", "0000");
			sub.put("SubMerchantRemarks", "测试");
			
			//商品信息参数
			sub.put("ProductID", "IP000001");
			sub.put("ProductName", "缴费订单");
			// The single item line repeats the order amount as its unit price with quantity 1, so
			// the item total and the order total match.
			sub.put("UnitPrice", getParam("orderAmount", "0"));
			sub.put("Qty", "1");
			sub.put("ProductRemarks", "缴费订单");
			sub.put("ProductType", "缴费订单");
			sub.put("ProductDiscount", "");
			sub.put("ProductExpiredDate", "");
			paymentRequest.orderitems.put(1, sub);
			
  			//第三步====请求报文赋值	
			String PaymentType = getParam("PaymentType", "A");
 			paymentRequest.dicRequest.put("PaymentType", PaymentType);
			
			String PaymentLinkType =  getParam("PaymentLinkType", "2");
			paymentRequest.dicRequest.put("PaymentLinkType", PaymentLinkType);
			// UnionPayLinkType is sent only for payment type 6 with link type 2; with the defaults
			// "A" and "2" it is left out.
			if (PaymentType.equals("6")&& PaymentLinkType.equals("2")) {
				paymentRequest.dicRequest.put("UnionPayLinkType", getParam("UnionPayLinkType", "0"));
			}
			paymentRequest.dicRequest.put("ReceiveAccount", getParam("ReceiveAccount","")); //ReceiveAccount 收款方帐号
			paymentRequest.dicRequest.put("ReceiveAccName", getParam("ReceiveAccName","")); //ReceiveAccName 收款方名称
			paymentRequest.dicRequest.put("NotifyType", getParam("NotifyType","0")); //通知方式
			paymentRequest.dicRequest.put("ResultNotifyURL", ResultNotifyURL());	//通知地址
			paymentRequest.dicRequest.put("MerchantRemarks", getParam("MerchantRemarks","")); //附言
			paymentRequest.dicRequest.put("IsBreakAccount", getParam("IsBreakAccount","0")); //分账标志
			paymentRequest.dicRequest.put("SplitAccTemplate", getParam("SplitAccTemplate","")); //分账模板编号
			
			//第四步====Post提交, 获取返回值
			JSON json = paymentRequest.postRequest();
						
			//第五步====处理响应报文
			String ReturnCode=json.GetKeyValue("ReturnCode");
			String ErrorMessage=json.GetKeyValue("ErrorMessage");
			
			// Only return code 0000 produces a redirect, which sends the browser to the PaymentURL
			// from the response; any other code shows the bank's ErrorMessage instead.
			if(ReturnCode.equals("0000")){
				html = "<script> document.location.href='"+json.GetKeyValue("PaymentURL")+"'</script>";
			}else{
				showMessage(ErrorMessage);
			}
			// The order is saved after any bank response, accepted or refused; it is skipped only
			// when an exception reaches the catch below.
			OrderHandler.saveOrder(this);
		} catch (Exception e1) {
			e1.printStackTrace();
			// Logs the failure against the order id, using the cause's message when there is one
			// and the exception's own message otherwise.
			BankException.writeThread(BankException.ErrorType.ORDERFORM, ordId(), "创建表单失败",
					e1.getCause() != null ? e1.getCause().getMessage() : e1.getMessage());
			showMessage("请求支付订单失败,请重新打开!");
		}

	}
	
	/**
	 * 生成错误提示信息
	 * @param msg
	 */
	private void showMessage(Object msg) {
		 
		// Replaces any earlier html, so the last message written wins. For example, if saveOrder
		// throws after the redirect was set, the page still ends as an error block.
		StringBuffer sb = new StringBuffer();
		sb.append("<BR>");
		sb.append("<table width='100%' cellspacing='5px' cellpadding='5'>");
		sb.append("<tr>");
		sb.append("<td>");
		sb.append("<div style='font-size:18px; color:red; text-align:center;' id='tipMessage'>");
		sb.append(msg.toString());
		sb.append("</div>");
		sb.append("</td>");
		sb.append("</tr>");
		sb.append("</table>");
		html = sb.toString();
	}


	/**
	 * Generated once per instance and reused by every ordId() call that finds no orderId
	 * parameter.
	 */
	private final String defaultOrderId = BankUtils.getOrderId();

	@Override
	public String ordId() {
		 
		return this.getParam("orderId", defaultOrderId);
	}

	@Override
	public String ordName() {
		 
		return this.getParam("orderName","支付订单");
	}

	@Override
	public String ordTime() {
		 
		return this.getParam("orderTime",BankUtils.currentTime());
	}

	@Override
	public int ordAmount() {
		 
		// ordAmount, caseAmount and couponAmount each convert their string parameter with
		// BankUtils.toMoneyFen, defaulting to "0".
		return BankUtils.toMoneyFen(this.getParam("orderAmount", "0"));
	}

	@Override
	public String ordCurrency() {
		 
		return ORDERCURRENCY;
	}

	@Override
	public String ordBody() {
		 
		// Returns the userId parameter, the same value as userId().
		return this.getParam("userId", "");
	}

	@Override
	public String ordState() {
		 
		return "0";
	}

	@Override
	public String ordType() {
		 
		return ORDTYPE_PAY;
	}

	@Override
	public String ordDetail() {
		 
		return "";
	}

	@Override
	public String merId() {
		 
		return MERID();
	}

	@Override
	public String userId() {
		 
		return this.getParam("userId", "");
	}

	@Override
	public String loginId() {
		 
		return this.getParam("loginId", "");
	}
	
	@Override
	public String orgId() {
		
		return this.getParam("orgId", "");
	}

	@Override
	public String gateWay() {
		 
		return "abc";
	}

	@Override
	public String payType() {
		 
		return "html5";
	}

	@Override
	public String deviceId() {
		 
		return this.getParam("deviceId","");
	}

	@Override
	public String linkId() {
		 
		return this.getParam("linkId","");
	}

	@Override
	public String businessType() {
		 
		return this.getParam("businessType", "");
	}

	@Override
	public int caseAmount() {
		
		return BankUtils.toMoneyFen(this.getParam("caseAmount", "0"));
	}

	@Override
	public int couponAmount() {
		
		return BankUtils.toMoneyFen(this.getParam("couponAmount", "0"));
	}

	@Override
	public int couponCount() {
		
		// Integer.parseInt throws NumberFormatException when couponCount is present but not a
		// whole number; a blank value falls back to 0.
		return Integer.parseInt(this.getParam("couponCount", "0"));
	}
	
	@Override
	public String ordParam() {
		return this.getParam("orderParam", "");
	}
	
	

}
