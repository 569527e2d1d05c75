/*
 * Queries the bank for an order's status and, on request, feeds a successful result into the
 * notice and transaction handling. The constructor decodes and parses the JSON, reads the
 * queryType flag and runs query. query sends a signed request, checks the reply's signature and
 * keeps its transData text in resultText. getParam parses resultText as key=value pairs, and
 * transInfo builds transResult lazily through parseResult. Errors replace resultText with a
 * retCode=99 message.
 */
package com.alrilin.bank.sxnxs.html5;

import com.alrilin.bank.BankTaskPool;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.TransHandler;
import com.alrilin.bank.impl.OrderQueryImpl;
import com.alrilin.bank.sxnxs.SxnxsUtils;
import com.alrilin.httpclient.v45.HttpConnManager;
import com.alrilin.json.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class OrderQuery extends Html5Conf implements OrderQueryImpl{
	
	private JSONObject params = new JSONObject();
	/**
	 * Holds either the bank's transData or setResult's text; both are &-joined key=value pairs, so
	 * getParam reads either one.
	 */
	private String resultText = "";
	//交易状态
	private JSONObject transResult = null;
	//是否通知标识
	private boolean queryFlag = false;
	
	public OrderQuery(String json) {
		try {
			transResult = new JSONObject();
			if(json == null || json.equals("")){
				setResult("", "查询失败,缺少条件");
				return;
			}
			//1.解释json
			params = new JSONObject(BankUtils.decode(json));
			if(!params.isNull("queryType")){
				queryFlag = params.getBoolean("queryType");
			}
			//2.查询银行订单
			query();
		} catch (Exception e) {
			Logs.i(e.getMessage());
			setResult("", "查询失败");
		}
	}
	
	@Override
	public String getParam(String key, String defaultValue) {
		String value = "";
		// An empty resultText returns "" rather than defaultValue.
		if(resultText.equals("")){
			return value;
		}
		String[] pairs =resultText.split("&");
		if(pairs!=null && pairs.length > 0){
			for (String pair : pairs) {
				String[] keyValue = pair.split("=");
				// A pair is matched only when it splits into exactly two parts, so "k=" and
				// "a=b=c" never match.
				if(keyValue!=null && keyValue[0].equals(key) && keyValue.length == 2){
					value = keyValue[1];
					break;
				}
			}
		}
		return value.equals("") ? defaultValue : value;
	}
	
	/**
	 * Reads the caller's request JSON, while getParam reads the bank's result.
	 */
	private String paramOr(String key,String defaultValue){
		if(params.isNull(key)){
			return defaultValue;
		}
		String value = params.getString(key, "");
		return value.equals("") ? defaultValue : value;
	}
	
	//返回结果
	private void setResult(String code,String msg){
		//code=00&msg=msg
		if(code.equals("")){
			// An empty code becomes "99"; for example, setResult("","查询失败") gives
			// "retCode=99&retMsg=查询失败".
			code = "99";
		}
		resultText = "retCode="+code+"&retMsg="+msg;
	}
	
	//获得订单信息
	@Override
	public String orderInfo() {
		return resultText;
	}

	//获取交易交易
	@Override
	public Object transInfo() {
		// The transState key is absent until parseResult runs, so the result is built only once.
		if(transResult.isNull("transState")){
			parseResult();
		}
		return transResult;
	}
	
	//解析交易结果
	public void parseResult(){
		//交易金额
		String sql = "SELECT * FROM BANK_PAYORDER WHERE ORD_ID='"+paramOr("orderId", "").replace("'", "''")+"'";
		JSONObject orderJson = null;
		try {
			// Looks up the order row by the requested orderId, with quotes doubled, and wraps any
			// failure in a RuntimeException.
			orderJson = BankUtils.getJsonBySql(sql);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String orderAmount = orderJson.getString("ord_amount","0");
		//订单号
		transResult.put("orderId", getParam("primMerchOrderId",""));
		//业务订单状态
		transResult.put("orderState", "6");
		//交易id
		transResult.put("transId", getParam("txnSeq",""));
		//交易时间
		transResult.put("transTime", getParam("txnDate", ""));	
		//交易金额
		transResult.put("transAmount",orderAmount);
		// The whole stored amount is reported as cash, with a zero coupon.
		transResult.put("transCase",orderAmount);
		transResult.put("transCoupon","0");
		//交易币种
		transResult.put("transCurrency", ORDERCURRENCY);	
		// Code 00 means success, and 01, 02 and 99 mean failure; any other code keeps this
		// unchecked default.
		transResult.put("transState",TRA_STATE_UNCHECK);
		transResult.put("transMsg","未知信息");
		try {
			String payState = getParam("txnStat","");
			if(payState.equals("00")){	
				setState(TRA_STATE_SUCCESS, "支付成功");
			}
			if(payState.equals("01")){	
				setState(TRA_STATE_FAIL, "支付失败");
			}
			if(payState.equals("02")){	
				setState(TRA_STATE_FAIL, "支付失败");
			}
			if(payState.equals("99")){	
				setState(TRA_STATE_FAIL, "支付失败");
			}
		}catch (Exception e) {
			e.printStackTrace();
			setState(TRA_STATE_UNCHECK, "未知状态["+e.getMessage()+"]");
		}
	}
	
	private void setState(String code,String msg){
		transResult.put("transState",code);
		transResult.put("transMsg",msg);
	}
	
	//对接口查询
	private void query(){		
		try {			
			//1.构建表单参数
			Map<String,String> formMap = new TreeMap<String,String>();
			formMap.put("merchId", MERID());
			formMap.put("orderType", "1");
			formMap.put("merchDate", Logs.getFormat("yyyyMMdd").format(new Date()));
			formMap.put("primMerchOrderId", paramOr("orderId", ""));
			formMap.put("merChantInBank", "");
			formMap.put("bankId", "");
			formMap.put("custId", "");
			formMap.put("serverIp", "");
			Map<String, String> signMap = SxnxsUtils.sign(formMap,"utf-8");
			JSONObject signJson = new JSONObject(signMap);
			String postUrl = backPayRequestUrl()+"1";
			//2.提交查询请求
			String response = HttpConnManager.sendPost(postUrl, signJson.toString(),"utf-8");
			//3.验证签名
			Map<String, String> respMap = SxnxsUtils.jsonToMap(new JSONObject(response));
			//校验回传信息签名
			boolean validate = SxnxsUtils.validate(respMap,"utf-8");
			if(!validate){
				throw new Exception("签名失败");
			}
			resultText = respMap.get("transData");
			// Notifies only when the flag is set and the retCode inside transData is "000000".
			if(getParam("retCode","").equals("000000") && queryFlag){
				notifyPaid();
			}
		} catch (Exception e) {	
			e.printStackTrace();
			// Any failure, including a bad signature, replaces resultText with retCode 99 and the
			// exception message.
			setResult("", e.getMessage());
		}
	}
	
	//发起通知
	private void notifyPaid(){
		if(transResult.isNull("transState")){
			parseResult();
		}
		try {
			Map<String, String> notifyParams = BankUtils.stringToMap(resultText);
			notifyParams.put("merchId",MERID());
			// OrderPayNotify takes ordId from merchOrderId, so the queried order id is copied
			// there, and the current time stands in as the transaction time.
			notifyParams.put("merchOrderId", notifyParams.get("primMerchOrderId"));
			notifyParams.put("txnTime",BankUtils.currentTime());
			// Goes through receiveNotify(), which sets the state from txnStat in resultText and
			// calls NotifyHandler with no further signature check.
			new OrderPayNotify(notifyParams).receiveNotify();
		} catch (Exception e) {
			e.printStackTrace();
		}
		//推送交易结果处理
		BankTaskPool.pushTask(new TransHandler(transResult));
	}
}
