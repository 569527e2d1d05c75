/*
 * Builds an order from an encoded JSON string and turns it into an Alipay precreate request that
 * yields a QR code. The constructor decodes the input into params, and the getters read params
 * with defaults. orderForm() first checks configuration and order fields. It then runs the request
 * through the shared client and saves the order through OrderHandler only after a QR code comes
 * back. The result is JSON text with code, message and order. On failure the error is logged
 * through BankException and returned as code "-1" with the exception message.
 */
package com.alrilin.bank.alipay.natives;

import com.alipay.api.domain.AlipayTradePrecreateModel;
import com.alipay.api.request.AlipayTradePrecreateRequest;
import com.alipay.api.response.AlipayTradePrecreateResponse;
import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.handler.OrderHandler;
import com.alrilin.bank.impl.OrderImpl;
import com.alrilin.json.JSONObject;

/**
 * 支付宝当面付订单生成
 */
public class OrderForm extends AlipayNativeConf implements OrderImpl {

	/**
	 * Stays an empty object when the input is null, empty, or fails to decode or parse, so every
	 * getter then returns its default.
	 */
	private JSONObject params = new JSONObject();
	
	public OrderForm(String orderForm) {
		try {
        	// 解析前端传来的json数据
			if (orderForm != null && !orderForm.equals("")) {
				params = new JSONObject(BankUtils.decode(orderForm));
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getParam(String name, String defaultValue) {
		// A missing key, a null value and an empty string all fall back to defaultValue; for
		// example {"orderId":""} makes ordId return defaultOrderId.
		if (params.isNull(name) || params.getString(name, "").equals("")) {
			return defaultValue;
		}
		return params.getString(name, defaultValue);
	}
	
	@Override
	public String orderForm() {
		return createOrder();
	}
	
	/**
	 * 默认订单号
	 */
	private final String defaultOrderId = BankUtils.getOrderId();
	/**
	 * 商户订单号（自定义保证唯一性） 必填
	 */
	@Override
	public String ordId() {
		// defaultOrderId is generated once per instance. Repeated calls in createOrder,
		// OrderHandler.saveOrder and the error log therefore all see the same id when none is
		// supplied.
		return getParam("orderId", defaultOrderId );
	}

	/**
	 * 订单名称 必填
	 */
	@Override
	public String ordName() {
		return BankUtils.getSimpleFormat(getParam("orderName", "支付订单"), 128);
	}

	/**
	 * 生成时间，不填写自动以当前时间生成
	 */
	@Override
	public String ordTime() {
		// When orderTime is absent, the default is evaluated on each call, so two calls can return
		// different times.
		return getParam("orderTime", BankUtils.currentTime());
	}

	/**
	 * 订单金额（分） 必填
	 */
	@Override
	public int ordAmount() {
		// Reads the same orderAmount key as ordAlipayAmount. This converted value only feeds the
		// zero check in createOrder, while Alipay receives the raw string.
		return BankUtils.toMoneyFen(getParam("orderAmount", "0"));
	}
	
	/**
	 * 订单金额（元） 必填
	 * @return String
	 */
	public String ordAlipayAmount(){
		// Returned exactly as supplied, with no conversion or formatting.
		return getParam("orderAmount", "0");
	}
	
	/**
	 * 交易币种
	 */
	@Override
	public String ordCurrency() {
		return "CNY";
	}

	/**
	 * 订单描述（用户ID）
	 */
	@Override
	public String ordBody() {
		return getParam("userId", "--");
	}

	/**
	 * 订单状态
	 */
	@Override
	public String ordState() {
		return "0";
	}

	/**
	 * 订单类型
	 */
	@Override
	public String ordType() {
		return getParam("ordType", ORDTYPE_PAY);
	}

	/**
	 * 订单说明
	 */
	@Override
	public String ordDetail() {
		return getParam("detail", "");
	}

	/**
	 * 收款商户
	 */
	@Override
	public String merId() {
		return SELLER_ID();
	}

	/**
	 * 订单所属用户
	 */
	@Override
	public String userId() {
		return getParam("userId", "");
	}

	/**
	 * 操作员登录ID
	 */
	@Override
	public String loginId() {
		return getParam("loginId", "");
	}

	/**
	 * 集团ID
	 */
	@Override
	public String orgId() {
		return getParam("orgId", "");
	}

	/**
	 * 支付网关商
	 */
	@Override
	public String gateWay() {
		return "alipay";
	}

	/**
	 * 支付类型
	 */
	@Override
	public String payType() {
		return "native";
	}

	/**
	 * 收款设备id
	 */
	@Override
	public String deviceId() {
		return getParam("deviceId", "");
	}

	/**
	 * 业务关联id
	 */
	@Override
	public String linkId() {
		return getParam("linkId", "");
	}

	/**
	 * 业务类型
	 */
	@Override
	public String businessType() {
		return getParam("businessType", "");
	}

	/**
	 * 支付宝现金金额
	 */
	@Override
	public int caseAmount() {
		return BankUtils.toMoneyFen(getParam("caseAmount", "0"));
	}
	
	/**
	 * 支付宝优惠总额
	 */
	@Override
	public int couponAmount() {
		return BankUtils.toMoneyFen(getParam("couponAmount", "0"));
	}

	/**
	 * 支付宝优惠数量
	 */
	@Override
	public int couponCount() {
		// Integer.parseInt throws NumberFormatException for a non-numeric couponCount.
		return Integer.parseInt(getParam("couponCount", "0"));
	}
	
	/**
	 * 订单扩展信息
	 */
	@Override 
	public String ordParam() {
		return getParam("orderParam", "");
	}

	/**
	 * 创建面对面支付订单
	 * @return String
	 */
	private String createOrder(){
		try{
			// Checks run in a fixed order, configuration first and then order fields; the first
			// failure stops the rest, and codes E000 to E005 tell which one it was.
			if (this.APP_ID().equals("")) {
				throw new Exception("生成订单失败[E000]");
			}
			if (this.GATEWAY().equals("")) {
				throw new Exception("生成订单失败[E001]");
			}
			if (this.APP_PRIVATE_KEY().equals("")) {
				throw new Exception("生成订单失败[E002]");
			}
			if (this.ALIPAY_PUBLIC_KEY().equals("")) {
				throw new Exception("生成订单失败[E003]");
			}
			if (this.ordId().equals("")) {
				throw new Exception("生成订单失败[E004]");
			}
			// A missing orderAmount also lands here, because its default "0" converts to zero.
			if (this.ordAmount() == 0) {
				throw new Exception("生成订单失败[E005]");
			}
			//生成请求实例
			this.getInstance();
			//创建当面付请求实例
			AlipayTradePrecreateRequest request = new AlipayTradePrecreateRequest();
			// The payment timeout is fixed at "30m", and the subject, order id and amount come
			// from the getters above.
			AlipayTradePrecreateModel ppcm = new AlipayTradePrecreateModel();
			ppcm.setSubject(this.ordName());
			ppcm.setOutTradeNo(this.ordId());
			ppcm.setTimeoutExpress("30m");
			ppcm.setTotalAmount(ordAlipayAmount());
			// The operator id is passed through getSimpleFormat with a limit of 32, just as the
			// order name uses 128.
			ppcm.setOperatorId(BankUtils.getSimpleFormat(this.loginId(),32));
			request.setBizModel(ppcm);
			request.setNotifyUrl(this.NOTIFY_URL());
			//返回给调用方的参数
			JSONObject returnParam  = new JSONObject();
			//是否为沙盒测试环境
			returnParam.put("sandbox", SANDBOX());
			//执行扫码请求,返回报文
			AlipayTradePrecreateResponse response = mAlipayClient.execute(request);
			// A failed transport-level result is turned into an exception that carries Alipay's
			// code, so it reaches the shared catch block.
			if (!response.isSuccess()) {
				throw new Exception("[" + response.getCode() + "]请求创建支付订单失败");
			}
			//业务代码返回码
			String code = response.getCode();
			//业务执行代码不同的处理方式
			if (code.equals("10000")) {
				//二维码内容
				String qrCode = response.getQrCode();
				// Even with code "10000", an empty or null QR code counts as a failure and reports
				// Alipay's sub message.
				if ((qrCode != null) && (!qrCode.equals(""))) {
					returnParam.put("orderId", this.ordId());
					returnParam.put("qrcode", qrCode);
					// The order is persisted only on this path, so a failed request never leaves a
					// saved order.
					OrderHandler.saveOrder(this);
					//返回订单数据
					return buildResult("1","扫码付订单创建成功",returnParam);
				}else {
					throw new Exception(response.getSubMsg());
				}
			}else {
				throw new Exception("[" + code + "]" + response.getSubMsg());
			}
		}catch (Exception e) {
			e.printStackTrace();
			// The failure is recorded under ordId, which falls back to defaultOrderId when no
			// orderId was given.
			BankException.writeThread(BankException.ErrorType.ORDERFORM, this.ordId(), "订单创建失败", "[" + this.gateWay() + "]" + e.getMessage());
			// On failure the "order" field holds the error message string instead of the
			// returnParam object.
			return buildResult("-1","扫码支付订单创建失败",e.getMessage());
		}
	}
	
	/**
	 * 生成订单数据报文
	 * @param code 标识码
	 * @param msg 描述
	 * @param order 订单数据
	 * @return String
	 */
	private String buildResult(String code,String msg,Object order){
		JSONObject result = new JSONObject();
		result.put("code", code);
		result.put("message", msg);
		result.put("order", order);
		return result.toString();
	}
}
