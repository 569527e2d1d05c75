/*
 * Builds the auto-submitting payment form for one order from a URL-encoded JSON parameter. The
 * constructor decodes and parses the parameter, then buildForm collects the request fields in
 * sorted order, signs them, renders them as hidden inputs posting to the payment URL, logs the
 * result and saves the order through OrderHandler. Any failure replaces the form with an HTML
 * error block, so orderForm always returns either the payment form or a message. The OrderImpl
 * getters read the parsed JSON, falling back to defaults, and they feed both the form and the
 * saved order.
 */
package com.alrilin.bank.cbc.html5;

import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.cbc.CBCUtils;
import com.alrilin.bank.handler.OrderHandler;
import com.alrilin.bank.impl.OrderImpl;
import com.alrilin.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * 客户端创建订单
 * 客户端通过post一个param参数[String 类型]提供
 *
 */
public class OrderForm extends Html5Conf implements OrderImpl {

	/**
	 * This starts as an empty object, so the getters still return their defaults when the
	 * constructor fails before parsing.
	 */
	private JSONObject params = new JSONObject();
	private String form = "";

	public OrderForm(String param) {
		try {
			// A null or empty parameter produces only an error block; no form is built and no
			// order is saved.
			if (param != null && !param.equals("")) {
				param = BankUtils.decode(param);
				params = new JSONObject(param);
				buildForm();
			} else {
				setError("构建支付表单失败,参数缺少");
			}
		} catch (Exception e) {
			e.printStackTrace();
			setError("构建支付表单处理失败");
		}
	}

	@Override
	public String getParam(String key, String defaultValue) {
		// A missing key, a JSON null and an empty string are all treated as absent and yield
		// defaultValue.
		if (params.isNull(key)||params.getString(key, "").equals("")) {
			return defaultValue;
		}
		return params.getString(key, defaultValue);
	}

	@Override
	public String orderForm() {
		return form;
	}

	private void buildForm(){
		try {
			// TreeMap keeps the keys in ascending order, so the hidden inputs come out in the same
			// sorted order as the map handed to getDigest.
			Map<String, String> form = new TreeMap<String, String>();
			
			//报文请求参数项
			form.put("version", PAY_VERSION());
			form.put("charset", CHARSET);
			form.put("signMethod", SIGNMETHOD);
			form.put("payType", "B2C");
			form.put("transType", PAY_TRANSTYPE());
			form.put("merId", merId());
			form.put("backEndUrl", BACKENDURL());
			form.put("orderTime", ordTime());
			form.put("orderNumber", ordId());//订单ID
			form.put("orderAmount", ordAmount()+""); //订单金额
			form.put("orderCurrency", ORDERCURRENCY);
			form.put("defaultBankNumber", DEFAULTBANKNUMBER());
			form.put("customerIp", "127.0.0.1");
			form.put("orderDesc", ordName()); //商品描述

			// The digest is taken before the sign entry exists, so the signature does not cover
			// itself.
			String sign = CBCUtils.getDigest(form, SIGNKEY(), SIGNMETHOD, CHARSET);
			form.put("sign", sign);
			
			StringBuilder builder = new StringBuilder();
			builder.append( "<form id='payform' name='payform' action='"+JSPT_PAY_URL()+"' method='POST'>");
			builder.append("\n");
			String key = "";
			for (Iterator<String> iter = form.keySet().iterator(); iter.hasNext();) {
				key = iter.next();
				String value = form.get(key);
				builder.append("<input type='hidden' name='"+escapeAttr(key)+"' value='"+escapeAttr(value)+"' />");
				builder.append("\n");
			}
			builder.append("</form>");
			this.form = builder.toString();
			Logs.i("创建支付订单:\n" + this.form);
			// Saving runs only after the form text is set. If saving throws, the catch below
			// replaces the finished form with the error block.
			OrderHandler.saveOrder(this);
		} catch (Exception e) {
			e.printStackTrace();
             // ordId falls back to defaultOrderId here, so the error record carries the same id
             // the form would have used.
             BankException.writeThread(BankException.ErrorType.ORDERFORM,ordId(),"创建表单失败",
                     e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			setError("请求支付订单失败,请重新打开!");
		}
	}

	//转义HTML属性值中的特殊字符
	private static String escapeAttr(String value) {
		// A null value is returned unchanged, and string concatenation then writes the text null
		// into the attribute.
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added afterwards are not escaped again;
		// for example, "<" becomes "&lt;" and not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&#39;").replace("\"", "&quot;");
	}

	private void setError(Object msg) {
		StringBuffer s = new StringBuffer();
		s.append("<BR>");
		s.append("<table width='100%' cellspacing='5px' cellpadding='5'>");
		s.append("<tr>");
		s.append("<td>");
		s.append("<div style='font-size:18px; color:red; text-align:center;' id='tipMessage'>");
		s.append(msg.toString());
		s.append("</div>");
		s.append("</td>");
		s.append("</tr>");
		s.append("</table>");
        this.form = s.toString();
	}

	/**
	 * The field initializer runs before the constructor body. Without an orderId parameter, every
	 * ordId call on this instance returns this one generated id, so the form and the saved order
	 * agree.
	 */
	private final String defaultOrderId = BankUtils.getOrderId();

	@Override
	public String ordId() {
		return getParam("orderId", defaultOrderId);
	}

	@Override
	public String ordName() {
		return getParam("orderName", "支付订单");
	}

	@Override
	public String ordTime() {
		// Unlike the order id, this default is recomputed on each call.
		return getParam("orderTime", BankUtils.currentTime());
	}

	@Override
	public int ordAmount() {
		// Amounts go through BankUtils.toMoneyFen and are returned as integers.
		return BankUtils.toMoneyFen(getParam("orderAmount", "0"));
	}

	@Override
	public String ordCurrency() {
		return ORDERCURRENCY;
	}

	@Override
	public String ordBody() {
		return "";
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
		return getParam("userId", "");
	}

	@Override
	public String loginId() {
		return getParam("loginId", "");
	}

	@Override
	public String orgId() {
		return getParam("orgId", "");
	}

	@Override
	public String ordParam() {
		return getParam("orderParam", "");
	}

	@Override
	public String gateWay() {
		return "cbc";
	}

	@Override
	public String payType() {
		return "html5";
	}

	@Override
	public String deviceId() {
		return getParam("deviceId", "");
	}

	@Override
	public String linkId() {
		return getParam("linkId", "");
	}

	@Override
	public String businessType() {
		return getParam("businessType", "");
	}

	@Override
	public int caseAmount() {
		return BankUtils.toMoneyFen(getParam("caseAmount", "0"));
	}

	@Override
	public int couponAmount() {
		return BankUtils.toMoneyFen(getParam("couponAmount", "0"));
	}

	@Override
	public int couponCount() {
		// A non-numeric couponCount makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(getParam("couponCount", "0"));
	}
}
