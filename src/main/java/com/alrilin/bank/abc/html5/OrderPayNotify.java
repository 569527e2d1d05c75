/*
 * Handles the bank's payment result message. receiveNotify reads the MSG request parameter, parses
 * it into a PaymentResult, records success or failure in state and msg, and then hands this object
 * to NotifyHandler. The NotifyImpl getters pull fields such as OrderNo, Amount, HostDate and
 * HostTime from the parsed result through getParam. They return bank data only after receiveNotify
 * has parsed a successful result; otherwise they fall back to their defaults.
 */
package com.alrilin.bank.abc.html5;

import com.abc.trustpay.client.Base64Code;
import com.abc.trustpay.client.ebus.PaymentResult;
import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.NotifyHandler;
import com.alrilin.bank.impl.NotifyImpl;
import com.alrilin.bank.impl.OrderImpl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OrderPayNotify extends Html5Conf implements NotifyImpl {
	
	private PaymentResult result = null;
	/**
	 * Starts as PAY_FAIL, so a message that fails to parse is reported as a failure.
	 */
	private String state = PAY_FAIL;
	private String msg = "";

	public OrderPayNotify() {
	 
	}
	
	@Override
	public String getParam(String key, String defval) {
		// Returns defval unless a result was parsed and reports success; once it has, the bank's
		// value is returned as is and defval is ignored.
		String res = defval;
		if (result != null && result.isSuccess()) {
			res = result.getValue(key);
		}
		return res;
	}
	
	@Override
	public void receiveNotify(HttpServletRequest request,HttpServletResponse response) {
		
		 
		String Message="";
		try {
			
			Message=request.getParameter("MSG"); //获取请求报文字段
			Logs.i("支付结果通知:\n"+Base64Code.Decode64(Message));
			// An empty MSG ends processing before NotifyHandler is called, so nothing is handed on
			// for it.
			if (Message.length() == 0) {
		      return;
		    }
			// A parse failure is only printed: state keeps its initial failure value, result may
			// stay null, and NotifyHandler is still called.
			try {
				result = new PaymentResult(Message);
				if (result.isSuccess()) {
					//接口签名校验成功
					setState(PAY_SUCCESS, "交易成功");
				} else {
					// The failure text puts the bank's return code in brackets before its error
					// message, in the form "[code]message".
					setState(PAY_FAIL,  "["+result.getReturnCode()+"]"+result.getErrorMessage());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			NotifyHandler.notifyHandler(this);
			
		} catch (Exception e1) {
			e1.printStackTrace();
			BankException.writeThread(BankException.ErrorType.NOTIFY, ordId(), "处理通知失败", result);
		}
		
	}
	
	private void setState(String type,String msg) {
		this.state = type;
		this.msg = msg;
		
	}

	@Override
	public String merId() {
		 
		return MERID();
	}

	@Override
	public String transId() {
		 
		return this.ordId();
	}

	@Override
	public String transTime() {
		String date = getParam("HostDate", "");
		String time = getParam("HostTime", "");
		// A HostDate of yyyy/MM/dd and a HostTime of HH:mm:ss become one yyyyMMddHHmmss string;
		// without a successful result both parts are blank and the result is "".
		return date.replaceAll("/", "")+time.replace(":", "");
	}

	@Override
	public int transAmount() {
		return BankUtils.toMoneyFen(this.getParam("Amount", "0"));
	}

	@Override
	public String transCurrency() {
		 
		return ORDERCURRENCY;
	}

	@Override
	public String transState() {
		 
		return state;
	}

	@Override
	public String transMsg() {
		 
		return msg;
	}

	@Override
	public String gateWay() {
		 
		return "abc";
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
		 
		return this.getParam("OrderNo", "");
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
		 
		// ordAmount and caseAmount both report the notified Amount, and the coupon getters report
		// 0.
		return this.transAmount();
	}

	@Override
	public String ordBody() {
		 
		return "";
	}

	@Override
	public String ordType() {
		 
		return this.getParam("transType", OrderImpl.ORDTYPE_PAY);
	}

	@Override
	public String appId() {
	
		return "";
	}

	@Override
	public int caseAmount() {
		
		return this.transAmount();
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
