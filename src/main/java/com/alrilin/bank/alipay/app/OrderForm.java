/*
 * Builds a signed Alipay app-pay order string from parameters sent by the client. The constructor
 * decodes the incoming string into a JSON object. getParam reads from it, treating missing or
 * empty values as the default. orderForm checks the configuration and the order, signs the request
 * through the shared client, saves the order through OrderHandler and returns JSON holding code,
 * message and order. The ord* getters expose the order fields through OrderImpl, so OrderHandler
 * can read them when saving.
 */
package com.alrilin.bank.alipay.app;

import com.alipay.api.domain.AlipayTradeAppPayModel;
import com.alipay.api.request.AlipayTradeAppPayRequest;
import com.alipay.api.response.AlipayTradeAppPayResponse;
import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.handler.OrderHandler;
import com.alrilin.bank.impl.OrderImpl;
import com.alrilin.json.JSONObject;

public class OrderForm extends AlipayConf implements OrderImpl {

	private JSONObject params = new JSONObject();

	/**
	 * If decoding or parsing fails, params stays an empty object, so every getter returns its
	 * default.
	 */
	public OrderForm(String params) {
		try {
			if (params != null && !params.equals(""))
				this.params = new JSONObject(BankUtils.decode(params));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getParam(String key, String def) {
		// Null and "" are treated alike; for example {"orderId":""} makes ordId return the
		// generated defaultOrderId.
		if (params.isNull(key) || params.getString(key, "").equals("")) {
			return def;
		}
		return params.getString(key, def);
	}

	@Override
	public String orderForm() {

		try {

			// The codes E000 to E005 stand for app id, gateway, private key, Alipay public key,
			// order id and amount. The message reaches the caller through the failure result.
			if (APP_ID().equals("")) {
				throw new Exception("生成订单失败[E000]");
			}

			if (GATEWAY().equals("")) {
				throw new Exception("生成订单失败[E001]");
			}

			if (APP_PRIVATE_KEY().equals("")) {
				throw new Exception("生成订单失败[E002]");
			}

			if (ALIPAY_PUBLIC_KEY().equals("")) {
				throw new Exception("生成订单失败[E003]");
			}

			if (ordId().equals("")) {
				throw new Exception("生成订单失败[E004]");
			}

			if (ordAmount() == 0) {
				throw new Exception("生成订单失败[E005]");
			}

			// This must run before alipayClient is used below, because the static client stays
			// null until then.
			getInstance();
			
			AlipayTradeAppPayRequest alipayRequest = new AlipayTradeAppPayRequest();

			AlipayTradeAppPayModel model = new AlipayTradeAppPayModel();
			model.setSubject(ordName());
			model.setOutTradeNo(ordId());
			// 该笔订单允许的最晚付款时间，逾期将关闭交易
			model.setTimeoutExpress("1h");
			// Alipay receives the orderAmount text as sent, while ordAmount converts it with
			// toMoneyFen for the zero check and for storage.
			model.setTotalAmount(ordAlipayAmount());
			model.setProductCode("QUICK_MSECURITY_PAY");
			alipayRequest.setBizModel(model);
			// 设置异步通知地址
			alipayRequest.setNotifyUrl(NOTIFY_URL());

			// 就是orderString 可以直接给客户端请求，无需再做处理。
			String orderString = "";
			// sdkExecute signs the request locally, and the body is the order string the client
			// app submits to Alipay.
			AlipayTradeAppPayResponse response = alipayClient.sdkExecute(alipayRequest);
			if (response.isSuccess()) {
				orderString = response.getBody();
			} else {
				throw new Exception(response.getSubMsg());
			}

			JSONObject info = new JSONObject();
			info.put("sandbox", SANDBOX());
			info.put("orderinfo", orderString);

			// 保存订单
			OrderHandler.saveOrder(this);

			// The order is saved only after the SDK succeeded, so a failed signing leaves nothing
			// stored.
			return buildResult("1", "订单创建成功", info);

		} catch (Exception e) {
			e.printStackTrace();
			// ordId here may be the generated default if the caller sent none.
			BankException.writeThread(BankException.ErrorType.ORDERFORM, ordId(), "订单创建失败", e.getMessage());
			return buildResult("-1", "订单创建失败", e.getMessage());
		}
	}

	private String buildResult(String statFlag, String statMsg, Object orderinfo) {
		JSONObject result = new JSONObject();
		result.put("code", statFlag);
		result.put("message", statMsg);
		result.put("order", orderinfo);
		return result.toString();
	}

	/**
	 * Field initializers run before the constructor body, so each instance gets one generated id
	 * and repeated ordId calls agree.
	 */
	private final String defaultOrderId = BankUtils.getOrderId();

	@Override
	public String ordId() {
		return getParam("orderId", defaultOrderId);
	}

	@Override
	public String ordName() {
		return BankUtils.getSimpleFormat(getParam("orderName", "支付订单"), 128);
	}

	@Override
	public String ordTime() {
		return getParam("orderTime", BankUtils.currentTime());
	}

	@Override
	public int ordAmount() {
		return BankUtils.toMoneyFen(getParam("orderAmount", "0"));
	}

	@Override
	public String ordCurrency() {
		return "CNY";
	}

	@Override
	public String ordBody() {
		// ordBody reuses the userId parameter but falls back to "--" instead of "".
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
		return getParam("detail", "");
	}

	@Override
	public String ordParam() {
		return getParam("orderParam", "");
	}

	@Override
	public String merId() {
		return SELLER_ID();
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
		return "alipay";
	}

	@Override
	public String payType() {
		return "app";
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
		// These three parse plain integers, not money text through toMoneyFen. Non-numeric input
		// throws NumberFormatException.
		return Integer.parseInt(getParam("caseAmount", "0"));
	}
	
	@Override
	public int couponCount() {
		return Integer.parseInt(getParam("couponCount", "0"));
	}

	@Override
	public int couponAmount() {
		return Integer.parseInt(getParam("couponAmount", "0"));
	}

	public String ordAlipayAmount() {
		return getParam("orderAmount", "0");
	}
}
