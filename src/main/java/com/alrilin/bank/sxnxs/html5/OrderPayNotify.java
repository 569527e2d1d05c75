/*
 * Handles the bank's payment result notice in two ways. receiveNotify(request, response) reads the
 * HTTP body. handleNotify then parses it, turns tranMsg into params, sets the state from txnStat,
 * checks signMsg over that data, and only after that calls NotifyHandler and writes a JSON reply.
 * The Map constructor takes parameters already at hand; OrderQuery builds them, then calls
 * receiveNotify(), which goes straight to NotifyHandler. The getters read params through getParam,
 * except the amounts, which come from the BANK_PAYORDER row.
 */
package com.alrilin.bank.sxnxs.html5;

import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.NotifyHandler;
import com.alrilin.bank.impl.NotifyImpl;
import com.alrilin.bank.impl.OrderImpl;
import com.alrilin.bank.sxnxs.SxnxsUtils;
import com.alrilin.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 支付结果通知
 */
public class OrderPayNotify implements NotifyImpl {

	/**
	 * getParam reads this map without a null check, so it must be set by the constructor or by
	 * handleNotify before any getter runs.
	 */
	private Map<String,String> params = null;
	
	//交易状态码
	private String transStateCode = PAY_FAIL;
	//交易状态描述
	private String transMsgText = "";

	public OrderPayNotify(Map<String,String> params) {
		//获得交易状态
		if(params == null){
			Logs.d("未找到交易清单");
			return;
		}
		this.params = params;
		
		String payStates = getParam("txnStat","");
		// Only "00" counts as success; any other code, including a missing one, fails with the
		// code in brackets, such as "[01]交易失败".
		if(!payStates.equals("00")){	
			setState(PAY_FAIL, "["+payStates+"]"+"交易失败");
		}else{
			setState(PAY_SUCCESS, "交易成功");
		}
	}

	//交易通知，处理订单结果
	public void receiveNotify() {
		try {						
			// This path does no signature check and takes the parameters as given.
			NotifyHandler.notifyHandler(this);
		} catch (Exception e) {
			e.printStackTrace();
			// Records the whole parameter map with the error.
			BankException.writeThread(BankException.ErrorType.NOTIFY, ordId(),"处理通知失败",params);
		}
	}

	//获得交易参数
	@Override
	public String getParam(String key,String defaultValue){
		String value = defaultValue;
		if(params.containsKey(key)){
			value = params.get(key);
		}
		// Empty strings fall back to the default, as do missing keys.
		value = value.equals("") ? defaultValue : value;
		return value;
	}

	//线上商户id
	@Override
	public String merId() {
		return getParam("merchId","");
	}

	//交易id
	@Override
	public String transId() {
		return getParam("txnSeq","");
	}

	//交易时间
	@Override
	public String transTime() {
		return getParam("txnTime","");
	}

	//商品金额
	@Override
	public int transAmount() {		
		// The amount comes from the stored order, not from the notice; single quotes are doubled
		// for the SQL literal (O'1 becomes O''1), and an empty result yields 0.
		String transAmount = SxnxsUtils.getID("SELECT ORD_AMOUNT FROM BANK_PAYORDER WHERE ORD_ID='"+ordId().replace("'", "''")+"'");
		transAmount = transAmount.equals("") ? "0":transAmount;
		return Integer.parseInt(transAmount);
	}

	//交易货币
	@Override
	public String transCurrency() {
		return getParam("cash_fee_type", "");
	}

	//交易状态
	@Override
	public String transState() {
		return transStateCode;
	}

	//交易信息
	@Override
	public String transMsg() {
		return transMsgText;
	}

	//接口类型
	@Override
	public String gateWay() {
		return "sxnxs";
	}

	@Override
	public String payType() {
		return "html5";
	}

	@Override
	public String bankNo() {
		return "";
	}

	//业务订单
	@Override
	public String ordId() {
		return getParam("merchOrderId","");
	}

	//订单名称
	@Override
	public String ordName() {
		return "";
	}

	//订单时间
	@Override
	public String ordTime() {
		return getParam("txnDate","");
	}

	//订单金额
	@Override
	public int ordAmount() {		
		// Runs the same database query as transAmount each time it is called.
		return transAmount();
	}

	//自定义信息
	@Override
	public String ordBody() {
		return getParam("attach","");
	}

	//订单类型
	@Override
	public String ordType() {
		return OrderImpl.ORDTYPE_PAY;
	}
	@Override
	public String appId() {
		return getParam("appid","");
	}
	@Override
	public int caseAmount() {
		// parseInt throws on any value that is not an integer.
		return Integer.parseInt(getParam("settlement_total_fee", "0"));
	}
	@Override
	public int couponAmount() {
		return Integer.parseInt(getParam("coupon_fee", "0"));
	}
	@Override
	public int couponCount() {
		return Integer.parseInt(getParam("coupon_count", "0"));
	}

	@Override
	public void receiveNotify(HttpServletRequest request, HttpServletResponse response) {
		String httpRequest = "";
		try {
			Logs.i("----------------进入通知----------------");
			//1.获取请求内容
			httpRequest = SxnxsUtils.parseHttpRequest(request, "utf-8");
			Logs.i("支付结果通知:\n"+httpRequest);
			handleNotify(httpRequest,response);
		}catch (Exception e) {
			// handleNotify rethrows its exceptions to this catch, after it has already written a
			// FAIL reply.
			BankException.writeThread(BankException.ErrorType.NOTIFY, ordId(), e.getMessage(), httpRequest);
		}
	}
	
	//设置交易状态
	private void setState(String stateCode,String stateMsg){		
		transStateCode = stateCode;
		transMsgText = stateMsg;
	}
	
	/**
	 * 
		参数：	类型：	备注：
		signMsg	String	公共字段
		transData	String	业务字段
	*/
	private void handleNotify(String httpRequest,HttpServletResponse response) throws Exception{		
		//2.解析json成map
		try {
			// An empty body or an empty tranMsg returns with no reply written.
			if(httpRequest.trim().equals("")){
				return;
			}
			JSONObject jsonObject = new JSONObject(httpRequest);
			Logs.i(jsonObject);
			// The transaction data is read from the tranMsg key, and the signature from signMsg.
			String transData = jsonObject.getString("tranMsg");
			if(transData.equals("")){
				return;
			}
			//获取请求参数
			params = BankUtils.stringToMap(transData);
			Logs.d("交易结果:-----"+params);
			//签名
			String signMsg = jsonObject.getString("signMsg");
			//设置交易状态和信息
			//获得交易状态
			String payState = getParam("txnStat","");
			// The state is set before the signature check, so a notice that fails validation still
			// leaves its state in the fields, but NotifyHandler is not called.
			if(!payState.equals("00")){	
				setState(PAY_FAIL, "["+payState+"]"+"交易失败");
			}else{
				setState(PAY_SUCCESS, "交易成功");
			}
			Map<String,String> resData = new HashMap<String,String>();
			SxnxsUtils.signByStr(transData, "utf-8");
			//验证签名
			resData.put("signMsg", signMsg);
			resData.put("transData", transData);
			//校验回传信息签名
			boolean validate = SxnxsUtils.validate(resData, "utf-8");
			// A failed signature returns without any reply.
			if(!validate){
				Logs.i("验证签名失败");
				return;
			}
			//处理通知
			NotifyHandler.notifyHandler(this);
			// The success reply is sent only after NotifyHandler returns normally.
			writeResult(true, response);
		}catch (Exception e) {
			e.printStackTrace();
			// Replies FAIL, then rethrows so receiveNotify logs the error.
			writeResult(false, response);
			throw e;
		}
	}

	//返回处理结果
	private void writeResult(boolean state,HttpServletResponse response){
		// Replies with JSON such as {"retCode":"00","retMsg":"交易成功"}, or retCode FAIL on error.
		String retCode =state ? "00" : "FAIL";
		String retMsg = state ? "交易成功" : "交易失败";
		try {
			JSONObject notifyObject = new JSONObject();
			notifyObject.put("retCode",retCode);
			notifyObject.put("retMsg",retMsg);			
			PrintWriter outWriter = response.getWriter();
			outWriter.write(notifyObject.toString());
			outWriter.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
}
