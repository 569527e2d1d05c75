/*
 * Wraps a JSONObject of platform result fields and exposes them through the NotifyImpl getters so
 * that NotifyHandler can process a payment result. receiveNotify() with no arguments passes this
 * object to NotifyHandler and records any failure against the order id; the servlet variant does
 * nothing. Getters map platform fields such as TermSsn, AcqSsn, SettDate and TranAmt to order and
 * transaction values, and return fixed or empty values for the rest.
 */
package com.alrilin.bank.psbc.html5;

import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.handler.NotifyHandler;
import com.alrilin.bank.impl.NotifyImpl;
import com.alrilin.bank.impl.OrderImpl;
import com.alrilin.json.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OrderPayNotify extends PSBCConfig implements NotifyImpl {

	/**
	 * Stays null when the constructor is given null. getParam then returns its defaults, because
	 * the failed lookup is caught.
	 */
	private JSONObject params = null;

	public OrderPayNotify(JSONObject params) {
		if (params == null) {
			Logs.d("未找到交易清单");
			return;
		}
		this.params = params;
	}

	public void receiveNotify() {
		try {
			NotifyHandler.notifyHandler(this);
		} catch (Exception e) {
			e.printStackTrace();
			// The whole params object is passed as the error detail.
			BankException.writeThread(BankException.ErrorType.NOTIFY, ordId(), "处理通知失败", this.params);
		}
	}

	@Override
	public String getParam(String param, String defaultValue) {
		try {
			// Any exception from the lookup, including one caused by a null params, returns
			// defaultValue.
			return this.params.getString(param);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	@Override
	public void receiveNotify(HttpServletRequest request, HttpServletResponse response) {
	}

	@Override
	public String merId() {
		return getParam("MercCode", "");
	}

	@Override
	public String transId() {
		return getParam("AcqSsn", "");
	}

	@Override
	public String transTime() {
		return getParam("SettDate", "");
	}

	@Override
	public int transAmount() {
		// TranAmt is yuan text and is converted to fen, the same way OrderForm converts
		// orderAmount.
		String amount = getParam("TranAmt", "0");
		// 元转换为分
		return BankUtils.toMoneyFen(amount);
	}

	@Override
	public String transCurrency() {
		return "";
	}

	@Override
	public String transState() {
		// Only a RespCode of "00000000" counts as paid; any other code, or none, gives PAY_FAIL.
		if (getParam("RespCode", "").equals("00000000")) {
			return PAY_SUCCESS;
		}
		return PAY_FAIL;
	}

	@Override
	public String transMsg() {
		return null;
	}

	@Override
	public String gateWay() {
		return "psbc";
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
		return getParam("TermSsn", "");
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
		return Integer.parseInt(getParam("orderAmount", "0"));
	}

	@Override
	public String ordBody() {
		return getParam("merReserved1", "");
	}

	@Override
	public String ordType() {
		// Falls back to the pay type "01" when transType is absent.
		return getParam("transType", OrderImpl.ORDTYPE_PAY);
	}

	@Override
	public String appId() {
		return "";
	}

	@Override
	public int caseAmount() {
		// The cash amount is the full transaction amount in fen, while the coupon amount and count
		// are fixed at 0.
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
