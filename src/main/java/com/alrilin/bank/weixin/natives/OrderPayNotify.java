/*
 * Handles the platform's asynchronous payment-result callback for native orders. receiveNotify
 * reads the request body as UTF-8, and handleNotify parses it into xmlMap, which every getter
 * reads. handleNotify then sets the transaction state from result_code, checks the signature and
 * passes this object to NotifyHandler. After a valid signature, a SUCCESS reply is written whether
 * or not the handler finishes; when it does not, a background task is queued to query the order.
 * Exceptions are recorded as NOTIFY errors, and no reply is written for them.
 */
package com.alrilin.bank.weixin.natives;

import com.alrilin.bank.BankException;
import com.alrilin.bank.BankTaskImpl;
import com.alrilin.bank.BankTaskPool;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.NotifyHandler;
import com.alrilin.bank.impl.NotifyImpl;
import com.alrilin.bank.impl.OrderImpl;
import com.alrilin.bank.weixin.WXUtils;
import com.alrilin.json.JSONObject;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * 订单支付结果异步通知类
 */
public class OrderPayNotify extends NativeConf implements NotifyImpl {
	
	/**
	 * Null until handleNotify parses a body, so getters called earlier return their defaults.
	 */
	private Map<String, String> xmlMap = null;
	
	/**
	 * Defaults to PAY_FAIL and is changed only through setResult.
	 */
	private String transState = PAY_FAIL;
	
	private String transMsg = "";
	
	public OrderPayNotify() {
	}
	

	@Override
	public String getParam(String key, String defVal) {
		String val = defVal;
		if (this.xmlMap != null && this.xmlMap.containsKey(key)) {
			val = this.xmlMap.get(key);
		}
		// A key that is present with an empty value also gives defVal.
		return val.equals("") ? defVal : val;
	}

	@Override
	public String merId() {
		return this.getParam("mch_id", "");
	}

	@Override
	public String transId() {
		return this.getParam("transaction_id", "");
	}

	@Override
	public String transTime() {
		return this.getParam("time_end", "");
	}

	@Override
	public int transAmount() {
		// Amounts arrive as integer fen strings and are parsed directly, e.g. cash_fee "1234"
		// gives 1234; a missing field gives 0.
		return Integer.parseInt(this.getParam("cash_fee", "0"));
	}

	@Override
	public String transCurrency() {
		return this.getParam("cash_fee_type", "");
	}

	@Override
	public String transState() {
		return this.transState;
	}

	@Override
	public String transMsg() {
		return this.transMsg;
	}

	@Override
	public String gateWay() {
		return "weixin";
	}

	@Override
	public String payType() {
		return "native";
	}

	@Override
	public String bankNo() {
		return this.getParam("bank_type", "");
	}


	@Override
	public String ordId() {
		return this.getParam("out_trade_no", "");
	}

	@Override
	public String ordName() {
		return "";
	}

	@Override
	public String ordTime() {
		return "";
	}

	@Override
	public int ordAmount() {
		return Integer.parseInt(this.getParam("total_fee", "0"));
	}

	@Override
	public String ordBody() {
		return this.getParam("attach", "");
	}

	@Override
	public String ordType() {
		return OrderImpl.ORDTYPE_PAY;
	}


	@Override
	public String appId() {
		return this.getParam("appid", "");
	}

	@Override
	public int caseAmount() {
		return Integer.parseInt(this.getParam("settlement_total_fee", "0"));
	}

	@Override
	public int couponAmount() {
		return Integer.parseInt(this.getParam("coupon_fee", "0"));
	}

	@Override
	public int couponCount() {
		return Integer.parseInt(this.getParam("coupon_count", "0"));
	}
	
	@Override
	public void receiveNotify(HttpServletRequest request, HttpServletResponse response) {
		String resp = "";
		try {
			resp = IOUtils.toString(request.getInputStream(),"utf-8");
			
			Logs.i("支付结果通知:\n" + resp);
			
			this.handleNotify(resp, response);
		} catch (Exception e) {
			// ordId reads xmlMap, so it is empty when the failure came before parsing.
			BankException.writeThread(BankException.ErrorType.NOTIFY, this.ordId(), e.getMessage(), resp);
		}
		
	}
	
	
	/**
	 * 设置结果
	 * @param transState
	 * @param transMsg
	 */
	private void setResult(String transState, String transMsg) {
		this.transState = transState;
		this.transMsg = transMsg;
	}
	
	/**
	 * 结果通知处理
	 * @param resp
	 */
	private void handleNotify(String resp, HttpServletResponse response) throws Exception {
		// Blank bodies and a FAIL return_code end here without writing any reply.
		if (resp.trim().equals("")) {
			return;
		}
		this.xmlMap = WXUtils.xmlToMap(resp, false);
		
		String return_code = this.getParam("return_code", "");
		if (return_code.equals("FAIL")) {
			// 通讯异常
			return;
		}
		
		String result_code = this.getParam("result_code", "");
		String err_code = this.getParam("err_code", "");
		String err_code_des = this.getParam("err_code_des", "");
		// Any result_code other than FAIL, including a missing one, counts as success here; the
		// signature check below can still change it to failure.
		if (result_code.equals("FAIL")) {
			this.setResult(PAY_FAIL, "[" + err_code + "]" + err_code_des);
		} 
		else {
		    this.setResult(PAY_SUCCESS, "交易成功");
		}
		
		// 签名验证
		String sign = this.getParam("sign", "");
    	// The signature is recomputed over the parsed map with the current sign key; on mismatch
    	// the state becomes PAY_FAIL, a VALIDATE error is logged with the raw body, and no reply
    	// is written.
    	String vSign = WXUtils.getSign(this.xmlMap, this.getSignKey());
    	if (!sign.equals(vSign)) {
    		this.setResult(PAY_FAIL, "签名失败");
			BankException.writeThread(BankException.ErrorType.VALIDATE, this.ordId(), "签名失败", resp);
			return;
		}
    	
    	// A false result from NotifyHandler still gets a SUCCESS reply, and confirmation is left
    	// to the queued query.
    	if (NotifyHandler.notifyHandler(this)) {
    		this.respond(true, response);
    	} else {
    		// 通知处理未完成时，异步查单确认交易结果
    		BankTaskPool.pushTask(new BankTaskImpl() {
				
				@Override
				public void runTask() {
					JSONObject jOrder = new JSONObject();
					// ordId and transId read xmlMap when the task runs, not when it is queued.
					jOrder.put("orderId", ordId());
					jOrder.put("transId", transId());
					jOrder.put("queryType", true);
					new OrderQuery(BankUtils.encode(jOrder.toString()));
				}
			});
    		this.respond(true, response);
    	}
	}
	
	/**
	 * 返回响应
	 * @param success
	 * @param response
	 */
	private void respond(boolean success, HttpServletResponse response) {
		Map<Object, Object> ret = new HashMap<Object, Object>();
		ret.put("return_code", success ? "SUCCESS" : "FAIL");
		ret.put("return_msg", success ? "OK" : "");
		try {
			byte[] data = WXUtils.mapToXml(ret).getBytes("utf-8");
			// The content length is set from the encoded UTF-8 bytes before they are written, and
			// the stream is closed after flushing.
			response.setContentLength(data.length);
			OutputStream out = response.getOutputStream();
			out.write(data);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
