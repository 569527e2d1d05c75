/*
 * Queries one order's state on the payment platform while the object is being constructed, and
 * turns the reply into two views. The first view is the raw reply fields, read through getParam
 * and orderInfo; the second is a normalized transaction record that transInfo builds on first use.
 * The constructor decodes the request JSON, reads the optional queryType flag and calls query,
 * which signs and posts an XML request and stores the parsed reply in orderResult. Failures are
 * not thrown; they are recorded as return_code FAIL with a message in orderResult. When queryType
 * is true and both codes in the reply are SUCCESS, the reply's signature is checked and the built
 * transaction record is pushed to the task pool.
 */
package com.alrilin.bank.weixin.app;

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

/**
 * 订单查询业务实现类
 */
public class OrderQuery extends AppConf implements OrderQueryImpl {
	
	/**
	 * Decoded request JSON; only transId, orderId and queryType are read from it.
	 */
	private JSONObject params = new JSONObject();
	
	/**
	 * Starts empty and is replaced by the reply's xml element; setFailed writes into whichever
	 * object is current, so a failure after parsing overwrites return_code in the platform's
	 * reply.
	 */
	private JSONObject orderResult = new JSONObject();
	
	private JSONObject transResult = null;
	
	/**
	 * When true, a successful reply is also verified and pushed as a transaction task, not only
	 * returned.
	 */
	private boolean queryType = false;

	
	public OrderQuery(String parms) {
		try {
			this.transResult = new JSONObject();
			// Null or empty input skips the query and leaves only a FAIL result.
			if (parms != null && !parms.equals("")) {
				this.params = new JSONObject(BankUtils.decode(parms));
				if (!this.params.isNull("queryType")) {
					this.queryType = this.params.getBoolean("queryType");
				}
				this.query();
			} else {
				this.setFailed("查询失败,缺少条件");
			}
		} catch (Exception e) {
			// The exception message is only logged; the result gets a generic failure message.
			Logs.i(e.getMessage());
			this.setFailed("查询失败");
		}
	}
	
	
	@Override
	public String orderInfo() {
		return this.orderResult.toString();
	}

	/**
	 * Missing keys and empty values both yield defVal, e.g. an absent total_fee read with default
	 * "0" gives "0".
	 */
	@Override
	public String getParam(String key, String defVal) {
		if (this.orderResult.isNull(key)) return defVal;
		String val = this.orderResult.getString(key, "");
		return val.equals("") ? defVal : val;
	}
	
	/**
	 * Same missing-or-empty rule as getParam, but applied to the request parameters instead of the
	 * reply.
	 */
	private String getRequestParam(String key, String defVal) {
		if (this.params.isNull(key)) return defVal;
		String val = this.params.getString(key, "");
		return val.equals("") ? defVal : val;
	}
	

	@Override
	public Object transInfo() {
		// transState is set only by buildTransResult, so its presence marks whether the record has
		// been built.
		if (this.transResult.isNull("transState")) {
			this.buildTransResult();
		}
		return this.transResult;
	}
	
	/**
	 * 设置查询失败结果
	 * @param msg
	 */
	private void setFailed(String msg) {
		this.orderResult.put("return_code", "FAIL");
		this.orderResult.put("return_msg", msg);
	}

	/**
	 * 设置交易信息
	 * @param state
	 * @param msg
	 */
	private void setTransState(String state, String msg) {
		this.transResult.put("transState", state);
		this.transResult.put("transMsg", msg);
	}
	
	/**
	 * 订单查询
	 */
	private void query() {
		try {
			// At least one identifier is required; when both are given, both are sent.
			if (this.getRequestParam("transId", "").equals("") && this.getRequestParam("orderId", "").equals("")) {
				this.setFailed("缺少查询条件");
				return;
			}
			
			// TreeMap keeps the fields in key order; sign is put last so it is computed over all
			// the other fields.
			Map<Object, Object> params = new TreeMap<Object, Object>();
			params.put("appid", this.WXAPP_APP_ID());
			params.put("mch_id", this.WXAPP_PARTNER_ID());
			if (!this.getRequestParam("transId", "").equals("")) {
				params.put("transaction_id", this.getRequestParam("transId", ""));
			}
			if (!this.getRequestParam("orderId", "").equals("")) {
				params.put("out_trade_no", this.getRequestParam("orderId", ""));
			}
			params.put("nonce_str", WXUtils.getNonceStr());
			params.put("sign", WXUtils.getSign(params, this.getSignKey()));
			
			String resp = HttpConnManager.sendPost(this.WXAPP_ORDERQUERY_URL(), WXUtils.mapToXml(params));
			Logs.i("订单查询结果\n" + resp);
			// A blank body means no reply; it is turned into an exception so the catch below
			// records it as FAIL.
			if (resp.trim().equals("")) {
				throw new Exception("请求支付平台通讯错误");
			}
	
			this.orderResult = XML.toJSONObject(resp).getJSONObject("xml");
			
			String return_code = this.getParam("return_code", "");
			String result_code = this.getParam("result_code", "");
			if (this.queryType && return_code.equals("SUCCESS") && result_code.equals("SUCCESS")) {
				this.verifyAndPush(resp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message, such as the communication error above, becomes return_msg.
			this.setFailed(e.getMessage());
		}
	}
	
	/**
	 * 建立交易结果
	 */
	private void buildTransResult() {
		// Fields are copied from the reply with defaults, "0" for amounts, so a failed query
		// yields zero amounts and empty identifiers.
		this.transResult.put("orderId", this.getParam("out_trade_no", ""));
		this.transResult.put("transId", this.getParam("transaction_id", ""));
		this.transResult.put("transTime", this.getParam("time_end", ""));
		this.transResult.put("transAmount", this.getParam("total_fee", "0"));
		this.transResult.put("transCase", this.getParam("cash_fee", "0"));
		this.transResult.put("transCoupon", this.getParam("coupon_fee", "0"));
		this.transResult.put("transCurrency", this.getParam("cash_fee_type", ""));
		this.transResult.put("transState", TRA_STATE_PAYING);
		this.transResult.put("transMsg", "未知信息");
		
		String return_code = this.getParam("return_code", "");
		String result_code = this.getParam("result_code", "");
		
		// Worked case: return_code SUCCESS, result_code SUCCESS and trade_state NOTPAY give
		// PAYING. A FAIL return_code, including one written by setFailed, also stays PAYING, so a
		// failed query does not mark the transaction failed.
		if (return_code.equals("FAIL")) {
			this.setTransState(TRA_STATE_PAYING, this.getParam("return_msg", ""));
		}
		else if (result_code.equals("FAIL")){
			String err_code = this.getParam("err_code", "");
			// ORDERNOTEXIST gets its own message; any other code is shown in brackets, e.g.
			// err_code E1 gives "[E1] 稍候再查询状态".
			if (err_code.equals("ORDERNOTEXIST")) {
				this.setTransState(TRA_STATE_FAIL, "被取消或未完成");
			} else {
				this.setTransState(TRA_STATE_FAIL, "[" + err_code + "] 稍候再查询状态");
			}
		}
		else {
			String trade_state = this.getParam("trade_state", "");
			if (trade_state.equals("SUCCESS")) {
				this.setTransState(TRA_STATE_SUCCESS, "支付成功");
	        } else if (trade_state.equals("REFUND")) {
	        	this.setTransState(TRA_STATE_FAIL, "转入退款");
	        } else if (trade_state.equals("NOTPAY")) {
	        	this.setTransState(TRA_STATE_PAYING, "未支付 ");
	        } else if (trade_state.equals("CLOSED")) {
	        	this.setTransState(TRA_STATE_FAIL, "已关闭");
	        } else if (trade_state.equals("REVOKED")) {
	        	this.setTransState(TRA_STATE_FAIL, "已撤销");
	        } else if (trade_state.equals("USERPAYING")) {
	        	this.setTransState(TRA_STATE_PAYING, "支付中 ");
	        } else if (trade_state.equals("PAYERROR")) {
	        	this.setTransState(TRA_STATE_FAIL, "支付失败 ");
	        } else {
	        	// Any trade_state not listed above, including an empty one, maps to FAIL.
	        	this.setTransState(TRA_STATE_FAIL, "未知异常 ");
	        }
		}
	}
	
	
	/**
	 * 验签并推送
	 * @param resp
	 */
	private void verifyAndPush(String resp) {
		//验签
		Map<String, String> xmlMap = WXUtils.xmlToMap(resp, false);
    	String sign = xmlMap.get("sign");
    	// The signature is recomputed from the parsed reply with the current sign key and compared
    	// with the one the platform sent; on mismatch a VALIDATE error is recorded under the
    	// request's orderId and nothing is pushed.
    	String vSign = WXUtils.getSign(xmlMap, this.getSignKey());
    	if (!sign.equals(vSign)) {
			BankException.writeThread(BankException.ErrorType.VALIDATE, this.getRequestParam("orderId", ""), "查单验签失败", "");
			return;
		}
		// Checks transState, as transInfo does, so either path builds the result only once.
		if (this.transResult.isNull("transState")) {
			this.buildTransResult();
		}
		// The task is given this instance's transResult object, the same one transInfo returns.
		BankTaskPool.pushTask(new TransHandler(this.transResult));
	}

}
