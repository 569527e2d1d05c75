/*
 * Queries one order's status from the gateway and maps the reply to a transaction record. The
 * constructor decodes the JSON criteria, reads the optional queryType flag and runs queryOrder.
 * queryOrder sends a signed, ordered request, converts the XML reply to JSON and keeps it in resp.
 * transInfo lazily turns resp into trans through parseResult. When queryType is true and the query
 * succeeds, the same trans object is pushed to the task pool as a TransHandler.
 */
package com.alrilin.bank.cbc.html5;

import com.alrilin.bank.BankTaskPool;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.cbc.CBCUtils;
import com.alrilin.bank.handler.TransHandler;
import com.alrilin.bank.impl.OrderQueryImpl;
import com.alrilin.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * 查询订单
 */
public class OrderQuery extends Html5Conf implements OrderQueryImpl {

	private JSONObject params = new JSONObject();
	private JSONObject resp = new JSONObject();
	private JSONObject trans = null;
	private boolean queryTrans = false;

	public OrderQuery(String param) {
		 try {
			// trans is created before anything that can throw, so transInfo never meets a null
			// object.
			trans = new JSONObject();
			if (param != null && !param.equals("")) {
				params = new JSONObject(BankUtils.decode(param));
				if(!params.isNull("queryType")){
					queryTrans = params.getBoolean("queryType");
				}
				queryOrder();
			} else {
				setError("查询失败,缺少条件");
			}
		} catch (Exception e) {
			Logs.i(e.getMessage());
			setError("查询失败");
		}
	}

	@Override
	public String getParam(String key, String defaultValue) {
		// getParam reads the gateway reply in resp, while paramOrDefault reads the caller's
		// criteria in params.
		if (resp.isNull(key)) {
			return defaultValue;
		}
		String s = resp.getString(key, "");
		return s.equals("") ? defaultValue : s;
	}
	
	private String paramOrDefault(String key, String defaultValue) {
		if (params.isNull(key)) {
			return defaultValue;
		}
		String s = params.getString(key, "");
		return s.equals("") ? defaultValue : s;
	}

	private void setError(String error) {
		// Code 99 reaches parseResult's last branch, which marks the transaction failed with the
		// message.
		resp.put("respCode", "99");
		resp.put("respMsg", error);
	}

	@Override
	public String orderInfo() {
		return resp.toString();
	}
	
	@Override
	public Object transInfo() {
		// The presence of transState marks trans as already built, so parseResult runs at most
		// once through here or through pushTask.
		if(trans.isNull("transState")){
			parseResult();
		}
		return trans;
	}

	public void parseResult(){
		trans.put("orderId", getParam("orderNumber", ""));
		trans.put("orderState", "6");
		trans.put("transId", getParam("qid", ""));
		trans.put("transTime", getParam("orderTime", ""));
		trans.put("transAmount", getParam("payAmount", "0"));
		trans.put("transCase", getParam("payAmount", "0"));
		trans.put("transCoupon", "0");
		trans.put("transCurrency", getParam("orderCurrency", ""));
		// UNCHECK is the starting state. With code 00 and a state other than 0, 1 or 2, it stays
		// UNCHECK with the unknown-information message.
		trans.put("transState", TRA_STATE_UNCHECK);
		trans.put("transMsg", "未知信息");
		try {
			String respCode = resp.getString("respCode", "");
			if(respCode.equals("00")){
				String state = getParam("state", "");
				if(state.equals("0")){
					setTransState(TRA_STATE_PAYING, "支付未完成");
				}
				if(state.equals("1")){
					setTransState(TRA_STATE_SUCCESS, "支付成功");
				}
				if(state.equals("2")){
					setTransState(TRA_STATE_FAIL, "支付失败");
				}
			}else
			if(respCode.equals("03")){
				setTransState(TRA_STATE_FAIL, "订单不存在");
			}else{
				// 09、90: 查询请求本身失败或未收到响应, 交易状态未知
				setTransState(respCode.equals("09") || respCode.equals("90") ? TRA_STATE_UNCHECK : TRA_STATE_FAIL, "["+respCode+"]"+getParam("respMsg", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
			setTransState(TRA_STATE_UNCHECK, "未知状态["+e.getMessage()+"]");
		}
	}
	
	private void setTransState(String state,String msg){
		trans.put("transState", state);
		trans.put("transMsg", msg);
	}

	private void queryOrder() {
		try {
			// LinkedHashMap keeps insertion order, and putting an existing key again replaces its
			// value without moving it. The placeholders below therefore fix each field's position
			// before the real values overwrite them.
			LinkedHashMap<String, String> reqParam = new LinkedHashMap<String, String>();
			//签名前请确认各参数顺序是否与此一致
			//报文请求参数项
			reqParam.put("version", QUE_VERSION());
			reqParam.put("charset", CHARSET);
			reqParam.put("signMethod", SIGNMETHOD);
			reqParam.put("payType", "");
			reqParam.put("transType", PAY_TRANSTYPE());
			reqParam.put("merId", MERID());
			reqParam.put("orderNumber", "");
			reqParam.put("orderTime", "");
			reqParam.put("qid", "");
			
			reqParam.put("orderTime", paramOrDefault("orderTime", BankUtils.currentTime()));
			
			String transId = paramOrDefault("transId", "").trim();
			if(!transId.equals("")){
				reqParam.put("qid", transId);
			}
			
			String orderId = paramOrDefault("orderId", "").trim();
			if(!orderId.equals("")){
				reqParam.put("orderNumber", orderId);
			}
			
			// The request is signed before sign is added, then posted along with the key and
			// method.
			String sign = CBCUtils.getDigestNew(reqParam, SIGNKEY(), SIGNMETHOD, CHARSET);
			reqParam.put("sign", sign);
			String queryXml = CBCUtils.readStringXml20(JSPT_QUERY_URL(), SIGNKEY(), SIGNMETHOD, reqParam, CHARSET);
			
			Logs.i("订单查询结果:\n"+queryXml);
			
			// A reply without a document node throws, and the catch then records code 09.
			JSONObject r = CBCUtils.xmlToJson(queryXml).getJSONObject("document");
			String code = r.getString("respCode", "");
			resp.put("respCode", code);
			resp.put("respMsg", r.getString("respMsg", ""));
			if(code.equals("00")){
				// resp is replaced by the queryorder node so getParam reads order fields directly;
				// the next two puts restore the code and message lost by the replacement.
				resp = r.getJSONObject("queryorder");
				resp.put("respCode", code);
				resp.put("respMsg", r.getString("respMsg", ""));
				if (queryTrans) {
					pushTask();
				}
			}
		} catch (Exception e) {
			// Code 09 makes parseResult report the state as unchecked rather than failed.
			resp.put("respCode", "09");
			resp.put("respMsg", e.getMessage());
		}
	}

	//推送一个任务
	private void pushTask(){
		if(trans.isNull("transState")){
			parseResult();
		}
		// The handler receives this same trans object, not a copy made here.
		BankTaskPool.pushTask(new TransHandler(trans));
	}
}
