/*
 * Handles Alipay's asynchronous payment notification for a servlet request. receiveNotify first
 * copies the request parameters into params and verifies the signature with the configured Alipay
 * public key. It then checks seller id, seller email and app id against configuration, compares
 * total_amount with the stored order amount, and maps trade_status to a pay state. After that it
 * hands itself to NotifyHandler. For a first-time notification it schedules an OrderQuery re-check
 * and replies "success"; otherwise it replies "failure". The NotifyImpl getters read from params,
 * so they depend on receiveNotify having filled it.
 */
package com.alrilin.bank.alipay.natives;

import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;
import com.alrilin.bank.BankException;
import com.alrilin.bank.BankTaskImpl;
import com.alrilin.bank.BankTaskPool;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.NotifyHandler;
import com.alrilin.bank.impl.NotifyImpl;
import com.alrilin.bank.impl.OrderImpl;
import com.alrilin.json.JSONObject;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 支付宝当面付通知处理
 */
public class OrderPayNotify extends AlipayNativeConf implements NotifyImpl {

	
	/**
	 * Filled only by receiveNotify; getParam dereferences it, so it must be called after that.
	 */
	private Map<String,String> params = null;
	/**
	 * Changes only through setResult, so any status not mapped below leaves PAY_FAIL with an empty
	 * message.
	 */
	private String transStateValue = PAY_FAIL;//默认状态为支付失败
	private String transMsgValue = "";//默认提示信息为空
	
	@Override
	public String getParam(String name,String defaultValue){
		String result = defaultValue;
		if (params.containsKey(name)) {
			result = params.get(name);
		}
		// A value that is present but empty is treated as missing and yields defaultValue.
		return result.equals("") ? defaultValue : result;
	}
	
	private void setResult(String state,String msg){
		transStateValue = state;
		transMsgValue = msg;
	}
	
	@Override
	public void receiveNotify(HttpServletRequest request,HttpServletResponse response) {
		try{
			Enumeration<String> paramNames = request.getParameterNames();
			//支付宝返回数据用
			this.params = new HashMap<String, String>();
			while(paramNames.hasMoreElements()) {
				String n = paramNames.nextElement();
				// getParameter returns the first value for a name, so any repeated values of a
				// parameter are not kept.
				String v = request.getParameter(n);
				params.put(n, v);
			}
			Logs.d("接收到支付通知：" + params.toString());
			try {
				String signType = request.getParameter("sign_type");
				// Returns without writing any reply body when sign_type is missing or empty.
				if ((signType == null) || (signType.equals(""))) {
					Logs.i("非法的通知请求");
					return;
				}
				boolean signVerified = AlipaySignature.rsaCheckV1(params, this.ALIPAY_PUBLIC_KEY(), this.CHARSET(), signType);
				if (!signVerified) {
					this.respond(false,response);
					BankException.writeThread(BankException.ErrorType.VALIDATE, this.ordId(), "[" + this.gateWay() + "]签名验证失败", params);
					return;
				}
			}catch (AlipayApiException e) {
				e.printStackTrace();
				BankException.writeThread(BankException.ErrorType.VALIDATE, this.ordId(), "[" + this.gateWay() + "]签名验证处理错误", params);
				return;
			}
			
			//订单编号
			String orderId = this.getParam("out_trade_no", "");
			//订单金额(元)
			String orderAmount = this.getParam("total_amount", "");
			//商户pid
			String sellerId = this.getParam("seller_id", "");
			//商户邮箱
			String sellerEmail = this.getParam("seller_email", "");
			//应用id
			String appId = this.getParam("app_id", "");
			// The seller id and email checks are skipped when the configured value is empty. The
			// app id check below always runs, so an empty configured app id only matches an empty
			// app_id.
			if ((!this.SELLER_ID().equals("")) && (!this.SELLER_ID().equals(sellerId))) {
				this.respond(false,response);
				BankException.writeThread(BankException.ErrorType.NOTIFY, this.ordId(), "非法通知接收[0003],非法商户帐号ID", params);
				return;
			}
			if ((!this.SELLER_EMAIL().equals("")) && (!this.SELLER_EMAIL().equals(sellerEmail))) {
				this.respond(false,response);
				BankException.writeThread(BankException.ErrorType.NOTIFY, this.ordId(), "非法通知接收[0004],非法商户帐号", params);
				return;
			}
			if (!this.APP_ID().equals(appId)) {
				this.respond(false,response);
				BankException.writeThread(BankException.ErrorType.NOTIFY, this.ordId(), "非法通知接收[0005],非法应用id非法", params);
				return;
			}
			// Single quotes in out_trade_no are doubled inside the SQL literal; the column is then
			// read back with the lowercase key "ord_amount".
			JSONObject row = BankUtils.getJsonBySql("SELECT ORD_AMOUNT FROM BANK_PAYORDER WHERE ORD_ID='" + orderId.replace("'", "''") + "'");
			if (row == null) {
				this.respond(false,response);
				BankException.writeThread(BankException.ErrorType.NOTIFY, this.ordId(), "非法通知接收[0001],未找到订单", params);
				return;
			} else if (BankUtils.toMoneyFen(orderAmount) != row.getInt("ord_amount", 0))  {
				this.respond(false,response);
				BankException.writeThread(BankException.ErrorType.NOTIFY, this.ordId(), "非法通知接收[0002],订单金额与支付金额不一致", params);
				return;
			} else {
				// Statuses other than the four handled here fall through with the state still
				// PAY_FAIL and still reach NotifyHandler.
				String tradeStatus = this.getParam("trade_status", "");
				if (tradeStatus.equals("TRADE_SUCCESS")) {
					//支付成功
					this.setResult(PAY_SUCCESS, "支付成功");
				}else if (tradeStatus.equals("TRADE_FINISHED")){
					//交易完成
					this.setResult(PAY_SUCCESS, "交易完成");
				}else if (tradeStatus.equals("TRADE_CLOSED")){
					// Closed and waiting trades reply failure and stop before NotifyHandler is
					// called.
					this.setResult(PAY_FAIL, "交易关闭");
					this.respond(false,response);
					return;
				}else if (tradeStatus.equals("WAIT_BUYER_PAY")){
					this.setResult(PAY_FAIL, "等待支付");
					this.respond(false,response);
					return;
				}
			}
			
			//订单处理
			boolean exists = NotifyHandler.notifyHandler(this);
			// true means this order's notification was already received, so the reply is failure
			// and no query is scheduled.
			if (exists) {
				//已接收过该订单的通知,返回失败通知
				this.respond(false,response);
				return;
			}else {
				//推送订单查询处理
				pushOrderQuery();
			}
			//表示成功接收支付通知
			this.respond(true,response);
		}catch(Exception e){
			// Exceptions reaching here are logged, but no reply body is written.
			e.printStackTrace();
			BankException.writeThread(BankException.ErrorType.NOTIFY, this.ordId(), e.getMessage(), params);
		}
	}
	
	/**
	 * 推送订单查询
	 */
	private void pushOrderQuery(){
		// The task runs later on BankTaskPool and reads ordId and transId from this instance's
		// params. Setting queryType true lets OrderQuery push the trade to TransHandler once it
		// confirms success.
		BankTaskPool.pushTask(new BankTaskImpl(){
			@Override
			public void runTask() {
				JSONObject param = new JSONObject();
				param.put("orderId", ordId());
				param.put("transId", transId());
				param.put("queryType", true);
				//查询处理并推送数据
				new OrderQuery(BankUtils.encode(param.toString()));
			}
		});
	}

	/**
	 * 通知是否接收
	 * @param success 是否成功
	 * @param response
	 */
	private void respond(boolean success,HttpServletResponse response) {
		// Writes the literal body "success" or "failure" and closes the stream, so only one reply
		// per request can be written.
		try {
			response.setContentType("text/html");
			OutputStream op = response.getOutputStream();
			if (success) {
				op.write("success".getBytes());
			}else {
				op.write("failure".getBytes());
			}
			op.flush();
			op.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 收款商户
	 */
	@Override
	public String merId() {
		return this.getParam("seller_id", "");
	}

	/**
	 * 支付宝交易号
	 */
	@Override
	public String transId() {
		return getParam("trade_no", "");
	}

	/**
	 * 交易时间
	 */
	@Override
	public String transTime() {
		// Strips '-', ':' and spaces, so a value shaped "yyyy-MM-dd HH:mm:ss" becomes
		// "yyyyMMddHHmmss".
		return getParam("gmt_payment", "").replace("-", "").replace(":", "").replace(" ", "");
	}

	/**
	 * 交易金额
	 */
	@Override
	public int transAmount() {
		// transAmount and caseAmount both come from receipt_amount, while ordAmount uses
		// total_amount.
		return BankUtils.toMoneyFen(getParam("receipt_amount", "0"));
	}

	/**
	 * 交易币种
	 */
	@Override
	public String transCurrency() {
		return "CNY";
	}

	/**
	 * 交易状态
	 */
	@Override
	public String transState() {
		return this.transStateValue;
	}

	/**
	 * 交易提示信息
	 */
	@Override
	public String transMsg() {
		return this.transMsgValue;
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
	 * 付款账户[支付宝账号]
	 */
	@Override
	public String bankNo() {
		return getParam("buyer_logon_id", "");
	}

	/**
	 * 订单ID
	 */
	@Override
	public String ordId() {
		return this.getParam("out_trade_no", "");
	}

	/**
	 * 订单名称
	 */
	@Override
	public String ordName() {
		return this.getParam("subject","");
	}

	/**
	 * 订单生成时间（格式yyyyMMddHHmmss）
	 */
	@Override
	public String ordTime() {
		return this.getParam("gmt_create", "").replace("-", "").replace(":", "").replace(" ", "");
	}

	/**
	 * 订单金额
	 */
	@Override
	public int ordAmount() {
		return BankUtils.toMoneyFen(this.getParam("total_amount","0"));
	}

	/**
	 * 订单描述
	 */
	@Override
	public String ordBody() {
		return this.getParam("body", "");
	}

	/**
	 * 订单类型
	 */
	@Override
	public String ordType() {
		return OrderImpl.ORDTYPE_PAY;
	}

	/**
	 * 应用ID
	 */
	@Override
	public String appId() {
		return this.getParam("app_id", "");
	}

	/**
	 * 支付宝现金支付金额
	 */
	@Override
	public int caseAmount() {
		return BankUtils.toMoneyFen(this.getParam("receipt_amount","0"));
	}

	/**
	 * 支付宝优惠金额
	 */
	@Override
	public int couponAmount() {
		// Coupon figures are not read from the notification; both always return 0.
		return 0;
	}

	/**
	 * 支付宝优惠数量
	 */
	@Override
	public int couponCount() {
		return 0;
	}

}
