/*
 * Queries Alipay for an order's trade status and turns the reply into a transaction result. The
 * constructor decodes its parameters, reads queryType and runs query at once. Query stores the
 * nested alipay_trade_query_response object in orderData, and failures write code -1 and sub_msg
 * there instead. transInfo builds transResult from orderData on first use. pushTrans builds it as
 * well but queues a TransHandler only for a successful trade, and only when queryType is true and
 * the code is 10000.
 */
package com.alrilin.bank.alipay.app;

import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.alrilin.bank.BankTaskPool;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.TransHandler;
import com.alrilin.bank.impl.OrderQueryImpl;
import com.alrilin.json.JSONObject;

public class OrderQuery extends AlipayConf implements OrderQueryImpl {

	private JSONObject queryParams = new JSONObject();
	private JSONObject orderData= new JSONObject();
	/**
	 * Created in the constructor before query runs, because setTransState writes into it.
	 */
	private JSONObject transResult = null;
	private AlipayTradeQueryResponse queryResponse;
	/**
	 * transBuilt stops buildTransInfo from overwriting a state query already set, such as the
	 * missing-orderId case.
	 */
	private boolean isQueryType = false,transBuilt=false;

	public OrderQuery(String params) {
		try {
			transResult = new JSONObject();
			if (params != null && !params.equals("")) {
				queryParams = new JSONObject(BankUtils.decode(params));
				// When queryType is absent it stays false, and the query only reports without
				// pushing a transaction.
				if (!queryParams.isNull("queryType")) {
					isQueryType = queryParams.getBoolean("queryType");
				}
				query();
			} else {
				setError("查询失败,缺少条件");
			}
		} catch (Exception e) {
			Logs.i(e.getMessage());
			// A decode or parse error leaves orderData with code -1 and sub_msg set.
			setError("查询失败");
		}
	}

	@Override
	public String orderInfo() {
		return orderData.toString();
	}
	

	@Override
	public String getParam(String key, String def) {
		// Reads Alipay's response fields, not the query input, which getQueryParam covers.
		if(orderData.isNull(key))return def;
		String value = orderData.getString(key,"");
		return value.equals("")?def:value;
	}
	
	private String getQueryParam(String key, String def) {
		if(queryParams.isNull(key))return def;
		String value = queryParams.getString(key,"");
		return value.equals("")?def:value;
	}

	@Override
	public Object transInfo() {
		
		if(!transBuilt)buildTransInfo();
		return transResult;
	}

	private void setError(String msg) {
		orderData.put("code", "-1");
		orderData.put("sub_msg", msg);
	}
	
	private void setTransState(String code ,String msg){
		transResult.put("transState", code);
		transResult.put("transMsg", msg);
	}

	private void query() {
	
		try {

			String orderId = getQueryParam("orderId", "");
			if (orderId.equals("")) {
				transBuilt=true;
				setTransState(TRA_STATE_UNCHECK,"缺少查询条件");
				return;
			}

			getInstance();

			 AlipayTradeQueryRequest request = new
			 AlipayTradeQueryRequest();
			 JSONObject bizContent = new JSONObject();
			 bizContent.put("out_trade_no", orderId);
			 request.setBizContent(bizContent.toString());
			
			 queryResponse=alipayClient.execute(request);
			
			 // The outer JSON is replaced by its nested response object, so getParam keys are
			 // fields such as trade_status and code.
			 String body=queryResponse.getBody().trim();
			 if(!body.equals("")){
				 orderData=new JSONObject(body);
				 orderData=orderData.getJSONObject("alipay_trade_query_response");
			 }
			
			 if(queryResponse.isSuccess()){
				 String code=queryResponse.getCode();
				 String tradeStatus=queryResponse.getTradeStatus();
				 if((tradeStatus.equals("TRADE_SUCCESS")||tradeStatus.equals("TRADE_FINISHED"))&&isQueryType &&code.equals("10000") ){
					 //交易成功,内部发起交易通知
					 pushTrans();
				 }
			 }

		} catch (Exception e) {
			e.printStackTrace();
			setError("[02]请求查询处理失败");
		}
	}

	private int toFen(String text) {
		return BankUtils.toMoneyFen(text);
	}

	private void buildTransInfo() {
		// Falls back to the requested orderId when the reply lacks out_trade_no, for example on an
		// error reply.
		transResult.put("orderId", getParam("out_trade_no", getQueryParam("orderId", "")));
		transResult.put("transId", getParam("trade_no", ""));
		transResult.put("transTime", getParam("send_pay_date",""));
		// The amount and the cash part both come from total_amount, and the coupon is fixed at
		// "0".
		transResult.put("transAmount", toFen(getParam("total_amount", "0")));
		transResult.put("transCase", toFen(getParam("total_amount", "0")));
		transResult.put("transCoupon","0");
		transResult.put("transCurrency", "CNY");
		// These are placeholders; the branch below always overwrites transState and transMsg.
		transResult.put("transState", TRA_STATE_PAYING);
		transResult.put("transMsg", "");
		
		String resultCode=getParam("code", ""),msgText=getParam("sub_msg", "");
		
		if(resultCode.equals("10000")){
			String tradeStatus = getParam("trade_status", "");
			if (tradeStatus.equals("TRADE_SUCCESS")) {
				setTransState(TRA_STATE_SUCCESS,"支付成功");
			}else if(tradeStatus.equals("TRADE_FINISHED")){
				setTransState(TRA_STATE_SUCCESS,"已撤销");
			} else if (tradeStatus.equals("TRADE_CLOSED")) {
				setTransState(TRA_STATE_FAIL,"交易已关闭或已退款");
			} else if (tradeStatus.equals("WAIT_BUYER_PAY")) {
				setTransState(TRA_STATE_PAYING,"支付中 ");
			}else{
				setTransState(TRA_STATE_FAIL,"未知交状态");
			}
		}else{
			// Any code other than 10000 gives FAIL with "[code]message"; for example setError
			// yields "[-1]查询失败".
			setTransState(TRA_STATE_FAIL,"["+resultCode+"]"+msgText);
		}
		
		transBuilt=true;
	}

	private void pushTrans() {

		if(!transBuilt)buildTransInfo();
		// Only a success state is handed to TransHandler.
		if(!transResult.getString("transState", "").equals(TRA_STATE_SUCCESS))return;
		BankTaskPool.pushTask(new TransHandler(transResult));
	}
}
