/*
 * Creates a native QR-code payment order. Request JSON decoded in the constructor feeds the order
 * getters, and orderForm builds a signed XML order request from them, posts it and, on success,
 * saves the order through OrderHandler and returns the code_url. Every outcome comes back as a
 * JSON string with code, message and order fields: code "1" on success and "-1" on any failure or
 * exception. A constructor failure only logs the error, leaving params empty so each getter falls
 * back to its default.
 */
package com.alrilin.bank.weixin.natives;

import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.OrderHandler;
import com.alrilin.bank.impl.OrderImpl;
import com.alrilin.bank.weixin.WXUtils;
import com.alrilin.httpclient.v45.HttpConnManager;
import com.alrilin.json.JSONObject;
import com.alrilin.json.XML;

import java.util.HashMap;
import java.util.Map;

public class OrderForm extends NativeConf implements OrderImpl {
	
	private JSONObject params = new JSONObject();

	/**
	 * 默认构造函数
	 * @param jsonStr
	 */
	public OrderForm(String jsonStr) {
		try {
			if (jsonStr != null && !jsonStr.equals("")) {
				this.params = new JSONObject(BankUtils.decode(jsonStr));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String getParam(String key, String defVal) {
		// Missing keys and empty strings both return defVal, e.g. an orderName of "" gives "支付订单".
		if (this.params.isNull(key) || this.params.getString(key, "").equals("")) return defVal;
		return this.params.getString(key, defVal);
	}
	
	@Override
	public String orderForm() {
		return this.buildForm();
	}

	
	/**
	 * Initialized once per instance, so ordId returns the same generated id on every call when no
	 * orderId is given; buildForm calls it for out_trade_no, product_id and the returned order,
	 * and they match.
	 */
	private final String defaultOrderId = BankUtils.getOrderId();

	@Override
	public String ordId() {
		return this.getParam("orderId", this.defaultOrderId);
	}

	@Override
	public String ordName() {
		// The name is passed through getSimpleFormat with 128 before being sent as the body field.
		return BankUtils.getSimpleFormat(this.getParam("orderName", "支付订单"), 128);
	}

	@Override
	public String ordTime() {
		return this.getParam("orderTime", BankUtils.currentTime());
	}

	@Override
	public int ordAmount() {
		// Converts the yuan amount to integer fen, e.g. "12.34" becomes 1234.
		return BankUtils.toMoneyFen(this.getParam("orderAmount", "0"));
	}

	@Override
	public String ordCurrency() {
		return "CNY";
	}

	@Override
	public String ordBody() {
		// 用户标识
		return this.getParam("userId", "--");
	}

	@Override
	public String ordState() {
		return "0";
	}

	@Override
	public String ordType() {
		return this.getParam("ordType", ORDTYPE_PAY);
	}

	@Override
	public String ordDetail() {
		return this.getParam("detail", "");
	}

	@Override
	public String merId() {
		// 商户号（支付账户）
		return this.WXNATIVE_PARTNER_ID();
	}

	@Override
	public String userId() {
		// 消费者
		return this.getParam("userId", "");
	}

	@Override
	public String loginId() {
		// 平台登陆账户
		return this.getParam("loginId", "");
	}

	@Override
	public String orgId() {
		return this.getParam("orgId", "");
	}

	@Override
	public String gateWay() {
		return "weixin";
	}

	@Override
	public String payType() {
		return "native";
	}

	@Override
	public String deviceId() {
		// 商户系统内部机具编号
		return this.getParam("deviceId", "");
	}

	@Override
	public String linkId() {
		// 商户系统内部机具流水号
		return this.getParam("linkId", "");
	}

	@Override
	public String businessType() {
		// 业务类型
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
		// Integer.parseInt throws NumberFormatException for a non-integer couponCount such as
		// "1.0".
		return Integer.parseInt(this.getParam("couponCount", "0"));
	}

	@Override
	public String ordParam() {
		return this.getParam("orderParam", "");
	}
	
	
	/**
	 * 构建表单
	 * @return
	 */
	private String buildForm() {
		try {
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("appid", this.WXNATIVE_APP_ID());
			params.put("mch_id", this.WXNATIVE_PARTNER_ID());
			params.put("nonce_str", WXUtils.getNonceStr());
			params.put("sign_type", "MD5");
			params.put("body", this.ordName());
			params.put("out_trade_no", this.ordId());
			params.put("fee_type", this.ordCurrency());
			params.put("total_fee", String.valueOf(this.ordAmount()));
			params.put("spbill_create_ip", "127.0.0.1");
			params.put("notify_url", this.WXNATIVE_PAYNOTIFY_URL());
			params.put("trade_type", "NATIVE");
			params.put("product_id", this.ordId());
			
			// Checked before attach is set; a userId over 127 characters aborts through the catch
			// below, which returns code -1 with the E008 message as order.
			if (this.ordBody().length() > 127) {
				throw new Exception("生成订单失败[E008]");
			}
			// Because ordBody falls back to "--", attach is included whenever the length check
			// passes.
			if (this.ordBody().length() > 0) {
				params.put("attach", this.ordBody());
			}
			// detail is sent only when present; it is read as a JSON object and serialized back to
			// a string.
			if (!this.params.isNull("detail")) {
				params.put("detail", this.params.getJSONObject("detail").toString());
			}
			// 生成签名
			params.put("sign", WXUtils.getSign(params, this.getSignKey()));

			// The sign was put after every other field, so the XML carries a signature covering
			// all of them.
			String reqXML = WXUtils.mapToXml(params);
			Logs.i("请求预支付表单\n" + reqXML);
			
			String respXML = HttpConnManager.sendPost(this.WXNATIVE_PAY_URL(), reqXML);
			Logs.i("请求预支付交易单\n" + respXML);
			
			JSONObject retData = XML.toJSONObject(respXML).getJSONObject("xml");
			String return_code = retData.getString("return_code", "");
			String return_msg = retData.getString("return_msg", "");
			// A non-SUCCESS return_code means the request itself failed; return_msg, or a default
			// message when it is empty, becomes the result message.
			if (!return_code.equals("SUCCESS")) {
				return this.buildResult("-1", return_msg.equals("") ? "创建订单失败" : return_msg, "");
			}
			String result_code = retData.getString("result_code", "");
			String err_code = retData.getString("err_code", "");
			String err_code_des = retData.getString("err_code_des", "");
			// A failed result_code reports the business error as "[err_code]err_code_des".
			if (!result_code.equals("SUCCESS")) {
				return this.buildResult("-1", "[" + err_code + "]" + err_code_des, "");
			}
			
			String prepay_id = retData.getString("prepay_id", "");
			String code_url = retData.getString("code_url", "");
			
			JSONObject jOrder = new JSONObject();
			jOrder.put("orderId", this.ordId());
			jOrder.put("prepay_id", prepay_id);
			jOrder.put("code_url", code_url);
			
			// The order is saved only after both codes are SUCCESS; this method stores nothing for
			// failed requests.
			OrderHandler.saveOrder(this);
			return this.buildResult("1", "扫码支付订单创建成功", jOrder);
		} catch (Exception e) {
			e.printStackTrace();
			return this.buildResult("-1", "扫码支付订单创建失败", e.getMessage());
		}
	}
	
	/**
	 * 建立返回结果
	 * @param code
	 * @param msg
	 * @param obj
	 * @return
	 */
	private String buildResult(String code, String msg, Object obj) {
		JSONObject ret = new JSONObject();
		ret.put("code", code);
		ret.put("message", msg);
		// order holds the jOrder object on success, and an empty string or the exception message
		// on failure.
		ret.put("order", obj);
		return ret.toString();
	}

}
