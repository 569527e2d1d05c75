/*
 * Builds the HTML payment form sent to the payment platform from order parameters that arrive as
 * an encoded JSON string. The constructor decodes that string into params, and every order getter
 * reads from it through getParam, which treats missing and empty values alike and falls back to a
 * default. buildForm puts the signed fields in a TreeMap and joins them as key=value pairs split
 * by "|". It then signs the result through PSBCUtils, logs and files the form, and saves the order
 * through OrderHandler before returning the HTML. Any failure on that path returns a red tip
 * message instead of a form.
 */
package com.alrilin.bank.psbc.html5;

import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.OrderHandler;
import com.alrilin.bank.impl.OrderImpl;
import com.alrilin.bank.psbc.PSBCUtils;
import com.alrilin.json.JSONObject;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;

public class OrderForm extends PSBCConfig implements OrderImpl {

	/**
	 * Starts empty so that getParam still returns defaults when the constructor gets no string or
	 * decoding fails.
	 */
	private JSONObject params = new JSONObject();

	public OrderForm(String paramsStr) {
		try {
			// A null or empty string leaves params empty, and so does a failure while decoding or
			// parsing; the failure is only printed.
			if (paramsStr != null && !paramsStr.equals("")) {
				this.params = new JSONObject(BankUtils.decode(paramsStr));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String orderForm() {
		return buildForm();
	}

	private String buildForm() {
		try {
			/* 待签名数据 */
			Map<String, String> signPlain = new TreeMap<String, String>();
			// TranAbbr is fixed at WPER, the same value the query sends as OTranAbbr.
			signPlain.put("TranAbbr", "WPER");
			signPlain.put("MercDtTm", ordTime());
			signPlain.put("TermSsn", ordId());

			signPlain.put("OSttDate", "");
			signPlain.put("OAcqSsn", "");
			signPlain.put("MercCode", merId());
			signPlain.put("TermCode", "");

			// TranAmt carries the raw orderAmount text as given, not the fen value from ordAmount,
			// and defaults to "0".
			signPlain.put("TranAmt", getParam("orderAmount", "0"));
			// The back-end URL is URL-encoded before signing, so the signed text holds the encoded
			// form.
			signPlain.put("MercUrl", URLEncoder.encode(BACKENDURL(), "UTF-8"));
			signPlain.put("Remark1", "");
			// Remark2 carries ordBody as Base64 of its UTF-8 bytes, then URL-encoded so no "=" or
			// "+" enters the signed text; for the default "--" that is "LS0=", sent as "LS0%3D".
			signPlain.put("Remark2", URLEncoder.encode(Base64.encodeBase64String(ordBody().getBytes("UTF-8")),
					"UTF-8"));
			signPlain.put("LimitTime", "");

			StringBuilder sb = new StringBuilder();
			sb.append("<form id='payform' name='payform' action='" + JSPT_PAY_URL() + "' method='POST'>\n");
			sb.append("<input type='hidden' name='transName' value='WPER' />\n");

			StringBuilder signs = new StringBuilder();
			// TreeMap gives keys in ascending String order, so the plain text has a fixed field
			// order whatever the put order. Empty fields still appear, as "Key=".
			Iterator<String> it = signPlain.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				signs.append(key + "=" + signPlain.get(key) + "|");
			}
			// Drops the trailing "|"; signPlain always has entries here, so the builder is never
			// empty.
			String plain = signs.substring(0, signs.length() - 1);

			// Only the attribute value is HTML-escaped. The signature is computed over the
			// unescaped text, which the browser restores on submit.
			sb.append("<input type='hidden' name='Plain' value='" + escapeHtml(plain) + "' />\n");
			sb.append("<input type='hidden' name='Signature' value='" + PSBCUtils.getSign(plain) + "' />\n");
			sb.append("</form>");
			Logs.i("创建支付订单:\n" + sb.toString());
			// Writes the same text to a per-order file named form_ followed by the order id.
			BankUtils.appendToFile("form_" + ordId(), "创建支付订单:\n" + sb.toString());
			// 保存订单
			OrderHandler.saveOrder(this);
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Records the failure against the order id, using the cause's message when the
			// exception has a cause and its own message otherwise.
			BankException.writeThread(BankException.ErrorType.ORDERFORM, ordId(), "创建表单失败",
					e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
			return buildTip("请求支付订单失败,请重新打开!");
		}
	}

	// 表单属性值转义，浏览器提交时还原为原文
	private String escapeHtml(String value) {
		// "&" is replaced first so the entities made by the later replacements are not escaped a
		// second time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	private String buildTip(Object msg) {
		StringBuffer str = new StringBuffer();
		str.append("<BR>");
		str.append("<table width='100%' cellspacing='5px' cellpadding='5'>");
		str.append("<tr>");
		str.append("<td>");
		str.append("<div style='font-size:18px; color:red; text-align:center;' id='tipMessage'>");
		str.append(msg.toString());
		str.append("</div>");
		str.append("</td>");
		str.append("</tr>");
		str.append("</table>");
		return str.toString();
	}

	@Override
	public String getParam(String param, String defaultValue) {
		// An absent key, a JSON null and an empty string all give defaultValue.
		if (this.params.isNull(param) || this.params.getString(param, "").equals("")) {
			return defaultValue;
		} else {
			return this.params.getString(param, defaultValue);
		}
	}

	/**
	 * Generated once per instance, so ordId keeps returning the same id when no orderId is given.
	 * This matters because buildForm, the file name and saveOrder each call ordId separately.
	 */
	private final String defaultOrderId = BankUtils.getOrderId();

	@Override
	public String ordId() {
		return getParam("orderId", defaultOrderId);
	}

	public String ordDesc() {
		return getParam("orderDesc", "");
	}

	@Override
	public String ordTime() {
		// Without orderTime, each call reads the current time again, so two calls may return
		// different values.
		return getParam("orderTime", BankUtils.currentTime());
	}

	@Override
	public int ordAmount() {
		// Rounds to the nearest cent; "12.34" gives 1234. Non-numeric input
		// throws NumberFormatException.
		String amount = getParam("orderAmount", "0");
		// 元转换为分
		return BankUtils.toMoneyFen(amount);
	}

	@Override
	public String ordCurrency() {
		return "CNY";
	}

	@Override
	public String ordBody() {
		// Returns userId, or "--" when it is absent; this is the value carried in Remark2.
		return getParam("userId", "--");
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
	public String ordParam() {
		return getParam("orderParam", "");
	}

	@Override
	public String merId() {
		// Taken from configuration, never from params.
		return MERCCODE();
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
	public String gateWay() {
		return "psbc";
	}

	@Override
	public String payType() {
		return "Html5";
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
	public String ordName() {
		return getParam("orderName", "支付订单");
	}

	@Override
	public int caseAmount() {
		return BankUtils.toMoneyFen(getParam("caseAmount", "0"));
	}

	@Override
	public int couponCount() {
		return 0;
	}

	@Override
	public int couponAmount() {
		return BankUtils.toMoneyFen(getParam("couponAmount", "0"));
	}
}
