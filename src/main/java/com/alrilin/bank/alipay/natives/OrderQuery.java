/*
 * Queries the status of an Alipay trade, and all the work happens in the constructor. The
 * constructor decodes the encoded JSON, reads the optional queryType and calls query(). query()
 * sends out_trade_no and/or trade_no through the shared client and keeps the inner
 * alipay_trade_query_response object as result. When queryType is true and the trade succeeded, it
 * builds the trade record and pushes it to TransHandler through BankTaskPool. orderInfo returns
 * the raw result, and transInfo builds the standard record on first use, mapping trade_status to
 * TRA_STATE_* values. Errors set code "-1" and sub_msg in result.
 */
package com.alrilin.bank.alipay.natives;

import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.alrilin.bank.BankTaskPool;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.TransHandler;
import com.alrilin.bank.impl.OrderQueryImpl;
import com.alrilin.json.JSONObject;

/**
 * 支付宝当面付订单查询
 */
public class OrderQuery extends AlipayNativeConf implements OrderQueryImpl {

	private JSONObject params = new JSONObject();
	/**
	 * Holds either the unwrapped Alipay response or the "-1" code and sub_msg written by setError;
	 * it starts empty.
	 */
	private JSONObject result = new JSONObject();
	/**
	 * Created first in the constructor so that setTransState works even when query returns early.
	 */
	private JSONObject transResult = null;
	private AlipayTradeQueryResponse queryResponse;
	private boolean queryType = false;
	/**
	 * Set by buildTransInfo, or by query when both ids are missing, so transInfo keeps the UNCHECK
	 * state instead of rebuilding.
	 */
	private boolean transBuilt = false;//交易信息已经构造
	
	public OrderQuery(String orderQueryForm) {
		try {
			transResult = new JSONObject();
	        // 解析前端传来的json数据
			if (orderQueryForm != null && !orderQueryForm.equals("")) {
				this.params = new JSONObject(BankUtils.decode(orderQueryForm));
				if (!this.params.isNull("queryType")) {
					this.queryType = this.params.getBoolean("queryType");
				}
				this.query();
			}else {
				this.setError("查询失败,缺少条件");
			}
		}catch (Exception e) {
			Logs.i(e.getMessage());
			this.setError("查询失败");
		}
	}
	
	/**
	 * 原始交易信息
	 */
	@Override
	public String orderInfo(){
		return this.result.toString();
	}
	
	/**
	 * 查询结果字段信息
	 */
	@Override
	public String getParam(String name,String defaultValue) {
		//未定义字段
		if (this.result.isNull(name)) {
			// Reads from the query response, not the request; a missing, null or empty value
			// returns defaultValue.
			return defaultValue;
		}
		//取值
		String value = this.result.getString(name,"");
		if (value.equals("")) {
			return defaultValue;
		}
		return value;
	}
	
	private String getQueryParam(String name,String defaultValue) {
		if (this.params.isNull(name)) {
			return defaultValue;
		}
		String value = this.params.getString(name,"");
		if (value.equals("")) {
			return defaultValue;
		}
		return value;
	}
	
	/**
	 * 交易信息(标准交易报文) -> 类型[JSONObject]
	 */
	@Override
	public Object transInfo(){
		 if (!transBuilt) {
			 buildTransInfo();
		 }
		 return this.transResult;
	}
	
	/**
	 * 设置错误信息
	 * @param msg
	 */
	private void setError(String msg) {
		//代码为-1,表示查询出错
		this.result.put("code", "-1");
		//错误信息
		this.result.put("sub_msg", msg);
	}
	
	/**
	 * 设置交易状态和提示信息
	 * @param state
	 * @param msg
	 */
	private void setTransState(String state,String msg) {
		this.transResult.put("transState", state);
		this.transResult.put("transMsg", msg);
	}
	
	/**
	 * 查询
	 */
	private void query() {
		try {
			//单号
			String orderId = this.getQueryParam("orderId", "");
			//流水号
			String transId = this.getQueryParam("transId", "");
			// With neither id supplied, no request is sent and the record is fixed at
			// TRA_STATE_UNCHECK.
			if (orderId.equals("") && transId.equals("")) {
				//表示单号与流水号都为空
				transBuilt = true;
				this.setTransState(TRA_STATE_UNCHECK, "缺少查询条件");
				return;
			}
			//生成请求实例
			this.getInstance();
			AlipayTradeQueryRequest request =  new AlipayTradeQueryRequest();
			JSONObject param = new JSONObject();
			// Either id or both may be sent, depending on what the caller supplied.
			if (!orderId.equals("")) {
				param.put("out_trade_no", orderId);
			}
			if (!transId.equals("")) {
				param.put("trade_no", transId);
			}
			request.setBizContent(param.toString());
			queryResponse = mAlipayClient.execute(request);
			// If the body is empty, result keeps its earlier content and every getParam call
			// returns its default.
			String responseJsonStr = queryResponse.getBody().trim();
			if (!responseJsonStr.equals("")) {
				result = new JSONObject(responseJsonStr);
				// The wrapper object is replaced by its inner response, so later field names like
				// "code" and "trade_status" are read directly.
				result = result.getJSONObject("alipay_trade_query_response");
				Logs.i("订单查询结果:\n" + result);
			}
			if (queryResponse.isSuccess()) {
				String responseCode = queryResponse.getCode();
				// A push happens only when queryType is true, the code is "10000" and the status
				// is TRADE_SUCCESS or TRADE_FINISHED.
				String tradeStatus = queryResponse.getTradeStatus();
				//交易成功且需要推送时处理
				if ((tradeStatus.equals("TRADE_SUCCESS") || (tradeStatus.equals("TRADE_FINISHED"))) && queryType && responseCode.equals("10000")) {
					//推送交易信息
					this.pushTrans();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// String.valueOf turns a null message into "null", so the timeout check cannot throw.
			if (String.valueOf(e.getMessage()).indexOf("Read timed out") > -1) {
				this.setError("[01]请求查询连接超时");
			}else {
				this.setError("[02]请求查询处理失败");
			}
		}
	}
	
	private int toFen(String value) {
		return BankUtils.toMoneyFen(value);
	}
	
	/**
	 * 构造交易报文
	 */
	private void buildTransInfo(){
		//订单号
		this.transResult.put("orderId", this.getParam("out_trade_no", this.getQueryParam("orderId", "")));
		//交易号
		this.transResult.put("transId", this.getParam("trade_no", ""));
		//交易时间
		this.transResult.put("transTime", this.getParam("send_pay_date", ""));
		//订单金额
		this.transResult.put("transAmount", toFen(this.getParam("total_amount", "0")));
		//现金金额
		this.transResult.put("transCase", toFen(this.getParam("total_amount", "0")));
		//优惠金额
		this.transResult.put("transCoupon", "0");
		//币种
		this.transResult.put("transCurrency", "CNY");
		//状态
		this.transResult.put("transState", TRA_STATE_PAYING);
		//消息
		this.transResult.put("transMsg", "");
		//获取查询结果中的标识码
		String code = this.getParam("code","");
		String subMsg = this.getParam("sub_msg", "");
		// code and sub_msg come from Alipay or from setError, so a failed query gives a FAIL state
		// with a message such as "[-1][02]…".
		if (code.equals("10000")) {
			String tradeStatus = this.getParam("trade_status", "");
			if (tradeStatus.equals("TRADE_SUCCESS")) {
				this.setTransState(TRA_STATE_SUCCESS, "支付成功");
			}else if (tradeStatus.equals("TRADE_FINISHED")){
				// TRADE_FINISHED is also mapped to success, just like TRADE_SUCCESS.
				this.setTransState(TRA_STATE_SUCCESS, "已撤销");
			}else if (tradeStatus.equals("TRADE_CLOSED")){
				this.setTransState(TRA_STATE_FAIL, "交易已关闭或已退款");
			}else if (tradeStatus.equals("WAIT_BUYER_PAY")){
				this.setTransState(TRA_STATE_PAYING, "支付中 ");
			}else {
				this.setTransState(TRA_STATE_FAIL, "未知交状态");
			}
		}else {
			String msg = "[" + code + "]" + subMsg;
			this.setTransState(TRA_STATE_FAIL, msg);
		}
		//标识交易信息已经构造
		transBuilt = true;
	}
	
	/**
	 * 订单推送
	 */
	private void pushTrans() {
		//没有构造交易信息
		if (!transBuilt) {
			buildTransInfo();
		}
		// Only a record whose state is TRA_STATE_SUCCESS is queued for TransHandler.
		if (this.transResult.getString("transState", "").equals(TRA_STATE_SUCCESS)) {
			//交易成功时推送交易信息
			BankTaskPool.pushTask(new TransHandler(this.transResult));
		}
	}
}
