/*
 * Handles the gateway's payment-result post. receiveNotify copies the request into a map,
 * re-decodes merReserved1 into the declared charset, logs the map and checks the signature with
 * the configured key. Only a valid signature sets status 200 and passes this object to
 * NotifyHandler, whose NotifyImpl getters then read the same map. Invalid signatures and
 * exceptions are recorded through BankException.writeThread.
 */
package com.alrilin.bank.cbc.html5;

import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.cbc.CBCUtils;
import com.alrilin.bank.handler.NotifyHandler;
import com.alrilin.bank.impl.NotifyImpl;
import com.alrilin.bank.impl.OrderImpl;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 接收CBC付款通知
 */
public class OrderPayNotify extends Html5Conf implements NotifyImpl {
	/**
	 * This stays null until receiveNotify runs; calling a getter before then throws
	 * NullPointerException at containsKey.
	 */
	private Map<String,String> params = null;
	
	@Override
	public String getParam(String key, String defaultValue) {
		String s = defaultValue;
		if(this.params.containsKey(key)){
			s = this.params.get(key);
		}
		// A key that is present but empty also yields defaultValue.
		return s.equals("")?defaultValue:s;
	}
	
	@Override
	public void receiveNotify(HttpServletRequest request, HttpServletResponse response) {
		try {
			params = BankUtils.requestToMap(request);
			// An empty request returns without setting a status or calling any handler.
			if(params.size()==0) 
				return;
			try {
				String s = params.get("merReserved1");
				if(s!=null&&!s.equals("")){
					// The value's bytes are taken as ISO-8859-1 and reread in the posted charset.
					// If charset is absent, the String constructor throws, the catch swallows it,
					// and merReserved1 keeps its original value.
					s = new String(s.getBytes("ISO-8859-1"),params.get("charset"));
					params.put("merReserved1", s);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Logs.i("支付结果通知:\n" + params);
			if (CBCUtils.validate(params,SIGNKEY())) {
				// The status is set before the handler runs, so an exception thrown by the handler
				// is still logged as a NOTIFY error after 200 has been set.
				sendOk(response);
				NotifyHandler.notifyHandler(this);
			} else {
				BankException.writeThread(BankException.ErrorType.VALIDATE,ordId(),"签名验证失败",params);
			}
		} catch (Exception e) {
			e.printStackTrace();
             BankException.writeThread(BankException.ErrorType.NOTIFY,ordId(),"处理通知失败",params);
		}
	}
	
	private void sendOk(HttpServletResponse response){
		response.setStatus(HttpServletResponse.SC_OK);
	}
	
	@Override
	public String merId() {
		return MERID();
	}

	@Override
	public String transId() {
		return getParam("qid", "");
	}

	@Override
	public String transTime() {
		return getParam("orderTime", "");
	}

	@Override
	public int transAmount() {
		// payAmount is parsed as sent, with no toMoneyFen conversion as in OrderForm; a
		// non-numeric value throws NumberFormatException.
		return Integer.parseInt(getParam("payAmount", "0"));
	}

	@Override
	public String transCurrency() {
		return getParam("orderCurrency", "");
	}

	@Override
	public String transState() {
		return getParam("state", "-1");
	}

	@Override
	public String transMsg() {
		return "";
	}

	@Override
	public String gateWay() {
		return "cbc";
	}

	@Override
	public String payType() {
		return "html5";
	}

	@Override
	public String bankNo() {
		return "";
	}

	@Override
	public String ordId() {
		return getParam("orderNumber", "");
	}

	@Override
	public String ordName() {
		return "";
	}

	@Override
	public String ordTime() {
		return getParam("orderTime", "");
	}

	@Override
	public int ordAmount() {
		return Integer.parseInt(getParam("orderAmount", "0"));
	}

	@Override
	public String ordBody() {
		return getParam("merReserved1", "");
	}

	@Override
	public String ordType() {
		// The order type comes from the notify's transType, and ORDTYPE_PAY applies only when
		// transType is absent or empty.
		return getParam("transType", OrderImpl.ORDTYPE_PAY);
	}

	@Override
	public String appId() {
		return "";
	}

	@Override
	public int caseAmount() {
		// The whole paid amount counts as cash, and the coupon getters below report zero.
		return transAmount();
	}

	@Override
	public int couponAmount() {
		return 0;
	}

	@Override
	public int couponCount() {
		return 0;
	}
}
