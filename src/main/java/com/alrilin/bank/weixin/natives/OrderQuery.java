/*
 * Runs one payment-order query entirely inside the constructor: it decodes the JSON parameters,
 * posts a signed XML request carrying the transaction id and/or order id, and keeps the reply's
 * root element as responseJson. Every failure is folded into responseJson as return_code FAIL with
 * a message instead of being thrown. getParam and orderInfo read that reply, while transInfo maps
 * it once into a summary with a transaction state. When queryType is true and both reply codes are
 * SUCCESS, the reply's signature is checked, and a matching reply is queued on the task pool as a
 * TransHandler.
 */
package com.alrilin.bank.weixin.natives;

import com.alrilin.bank.BankException;
import com.alrilin.bank.BankTaskPool;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.TransHandler;
import com.alrilin.bank.impl.OrderQueryImpl;
import com.alrilin.bank.weixin.WXUtils;
import com.alrilin.httpclient.v45.HttpConnManager;
import com.alrilin.json.JSONObject;
import com.alrilin.json.XML;

import java.util.Map;
import java.util.TreeMap;

public class OrderQuery extends NativeConf implements OrderQueryImpl{

	private JSONObject requestJson = new JSONObject();	
	private JSONObject responseJson = new JSONObject();	
	
	/**
	 * Summary built by fillTransInfo; the presence of transState marks it as already filled.
	 */
	private JSONObject transInfo = null;
	/**
	 * Only when true is a successful reply signature-checked and pushed to the task pool.
	 */
	private boolean queryType = false;
	
	public OrderQuery(String params) {
		
		// Only decoding or JSON parsing errors reach this catch; query catches its own exceptions
		// and reports them with their own message.
		try{
			transInfo = new JSONObject();
			
			// Skipping the request still leaves return_code FAIL, so transInfo later reports
			// PAYING with this message.
			if(params==null || params.equals("")){
				setFail("查询失败,缺少条件");
			}else{
				requestJson = new JSONObject(BankUtils.decode(params));
					
				if(!requestJson.isNull("queryType")){
					queryType = requestJson.getBoolean("queryType");
				}
			
				query();
			}
		}catch(Exception e){
			Logs.i(e.getMessage());
			setFail("查询失败");
		}
	}

	/**
	 * A missing key and an empty string value both yield defaultValue; e.g. a reply without
	 * total_fee gives "0" for transAmount.
	 */
	@Override
	public String getParam(String key, String defaultValue){
		
		if(responseJson.isNull(key)){
			return defaultValue;
		}else{
			String value = responseJson.getString(key, "");
			return value.equals("")? defaultValue : value;
		}
	}
	
	private String getRequestValue(String key, String defaultValue){
		if(requestJson.isNull(key)){
			return defaultValue;
		}else{
			String value = requestJson.getString(key, "");
			return value.equals("")? defaultValue : value;
		}
	}	

	@Override
	public String orderInfo(){
		
		return responseJson.toString();
	}

	/**
	 * Fills only on the first call; later calls return the same object, also when verifySign has
	 * filled it already.
	 */
	@Override
	public Object transInfo(){
		
		if(transInfo.isNull("transState")){
			fillTransInfo();
		}
		
		return transInfo;
	}
	
	private void setTransState(String state,String msg){
		transInfo.put("transState", state);
		transInfo.put("transMsg", msg);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	// 接口实现
	////////////////////////////////////////////////////////////////////////////////////////
	
	private void query(){
		
		try{
			
			// At least one id is required; when both are present, both are sent.
			if(getRequestValue("transId", "").equals("")&&getRequestValue("orderId", "").equals("")){
				setFail("缺少查询条件");
				return;
			}
	
			//////////////////////////////////////////////////////////////////////////////////////////////////
			// 封装请求参数
			//////////////////////////////////////////////////////////////////////////////////////////////////
			Map<Object, Object> map = new TreeMap<Object, Object>();
			// TreeMap keeps the keys in ascending order, so any iteration over the map while
			// signing or serialising sees a fixed order.
			map.put("appid", WXNATIVE_APP_ID());
			map.put("mch_id", WXNATIVE_PARTNER_ID());
			
			if(!getRequestValue("transId", "").equals("")) {
				map.put("transaction_id", getRequestValue("transId", ""));
			}
			if(!getRequestValue("orderId", "").equals("")) {
				map.put("out_trade_no", getRequestValue("orderId", ""));
			}
			
			map.put("nonce_str", WXUtils.getNonceStr());		
			
			// The signature is computed before "sign" is added, so it covers only the other
			// fields.
			String sign = WXUtils.getSign(map, getSignKey()); 
			
			map.put("sign", sign);

			//////////////////////////////////////////////////////////////////////////////////////////////////
			// 发送请求
			//////////////////////////////////////////////////////////////////////////////////////////////////
			String reqParams = WXUtils.mapToXml(map);
			// sendPost returns an empty string rather than null on a bad status or an exception,
			// so the trim checks below cannot fail on null.
			String result = HttpConnManager.sendPost(WXNATIVE_ORDERQUERY_URL(), reqParams);
			
			Logs.i("订单查询结果\n"+result);
			
			// Exactly one retry after a one-second pause; a second empty reply becomes an
			// exception whose message setFail records.
			if(result.trim().equals("")){
				try {
					Thread.sleep(1000);
					
					Logs.i("重新发送请求...");
					result = HttpConnManager.sendPost(WXNATIVE_ORDERQUERY_URL(), reqParams);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(result.trim().equals("")){
					throw new Exception("请求支付平台通讯错误");
				}
			}
			
			//////////////////////////////////////////////////////////////////////////////////////////////////
			// 解析返回
			//////////////////////////////////////////////////////////////////////////////////////////////////
			
			responseJson = XML.toJSONObject(result).getJSONObject("xml");

			String return_code = getParam("return_code", "");
			String result_code = getParam("result_code", "");
	
			// The raw XML is passed on because verifySign rebuilds its own map from it.
			if(queryType&&return_code.equals("SUCCESS")&&result_code.equals("SUCCESS")){
				verifySign(result);
			}
			
		}catch(Exception e){
			e.printStackTrace();
			
			setFail(e.getMessage());
		}

	}
	
	/**
	 * Writes onto whichever responseJson is current; if XML parsing failed, that is still the
	 * earlier object.
	 */
	private void setFail(String msg){
		responseJson.put("return_code", "FAIL");
		responseJson.put("return_msg", msg);
	}
	
	/**
	 * The state starts as PAYING with a generic message and is then overwritten by exactly one
	 * branch below.
	 */
	private void fillTransInfo() {
		
		transInfo.put("orderId", getParam("out_trade_no",""));
		transInfo.put("transId", getParam("transaction_id", ""));
		transInfo.put("transTime", getParam("time_end",""));
		transInfo.put("transAmount", getParam("total_fee","0"));
		transInfo.put("transCase", getParam("cash_fee","0"));
		transInfo.put("transCoupon", getParam("coupon_fee","0"));
		transInfo.put("transCurrency",  getParam("cash_fee_type",""));
		
		transInfo.put("transState", TRA_STATE_PAYING);
		transInfo.put("transMsg", "未知信息");
		
		String return_code = getParam("return_code", "");
		String result_code = getParam("result_code","");
		
		// Transport-level FAIL keeps PAYING, so the order can be queried again; e.g. a failed
		// constructor call reports PAYING with its failure text.
		if(return_code.equals("FAIL")) {
			setTransState(TRA_STATE_PAYING,getParam("return_msg",""));
		}else if(result_code.equals("FAIL")){ 
			
			// ORDERNOTEXIST and every other err_code both map to FAIL; only the message differs,
			// the latter wrapping the code in brackets.
			String err_code = getParam("err_code","");
			if(err_code.equals("ORDERNOTEXIST")){
				setTransState(TRA_STATE_FAIL, "被取消或未完成");
			}else{
				setTransState(TRA_STATE_FAIL, "["+err_code+"] 稍候再查询状态");
			}
		}else{
			
			// SUCCESS maps to SUCCESS, NOTPAY and USERPAYING to PAYING, and every other value,
			// including unknown ones, to FAIL.
			String trade_state = getParam("trade_state", "");
			
			if(trade_state.equals("SUCCESS")) { // SUCCESS—支付成功 
				setTransState(TRA_STATE_SUCCESS, "支付成功");
			}else if(trade_state.equals("REFUND")) { // REFUND—转入退款 
				setTransState(TRA_STATE_FAIL, "转入退款");
			}else if(trade_state.equals("NOTPAY")) { // NOTPAY—未支付 
				setTransState(TRA_STATE_PAYING, "未支付 ");
			}else if(trade_state.equals("CLOSED")) { // CLOSED—已关闭 
				setTransState(TRA_STATE_FAIL, "已关闭");
			}else if(trade_state.equals("REVOKED")) { // REVOKED—已撤销 
				setTransState(TRA_STATE_FAIL, "已撤销");
			}else if(trade_state.equals("USERPAYING")) { // USERPAYING--用户支付中 
				setTransState(TRA_STATE_PAYING, "支付中 ");
			}else if(trade_state.equals("PAYERROR")) { // PAYERROR--支付失败 
				setTransState(TRA_STATE_FAIL, "支付失败 ");
			}else { // 其他 
				setTransState(TRA_STATE_FAIL, "未知异常 ");
			}
		}	
	}
	
	/**
	 * On a mismatch it only logs a validation error keyed by the request's orderId and queues
	 * nothing; on a match it fills transInfo if needed and queues a TransHandler.
	 */
	private void verifySign(String xmlStr){
		
		Map<String, String> map = WXUtils.xmlToMap(xmlStr, false);
		
		String sign = map.get("sign");
		String check_sign = WXUtils.getSign(map, getSignKey());
		
		if(!sign.equals(check_sign)){
			// 错误信息写日志
			BankException.writeThread(BankException.ErrorType.VALIDATE, getRequestValue("orderId", ""), "查单验签失败", "");
		}else{
			
			if(transInfo.isNull("transState")){
				fillTransInfo();
			}
			BankTaskPool.pushTask(new TransHandler(transInfo));
		}
	}
}
