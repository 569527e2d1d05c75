/*
 * Sends a refund request for one order. It builds the fields from a RefundImpl and the
 * configuration, signs them, posts them and parses the synchronous reply into a map. The reply's
 * signature is checked with the MD5 key, and respCode and respMsg are logged. The method is
 * synchronized on the instance and rethrows any exception after printing it.
 */
package com.alrilin.bank.cbc.html5;

import com.alrilin.bank.BankException;
import com.alrilin.bank.BankUtils;
import com.alrilin.bank.Logs;
import com.alrilin.bank.cbc.CBCUtils;
import com.alrilin.bank.impl.RefundImpl;
import com.alrilin.httpclient.v45.HttpConnManager;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;

public class Refund extends Html5Conf {
	public synchronized void refund(RefundImpl refund) throws Exception {
		String merId = MERID();
		String signkey = SIGNKEY();
		String url = REFUND_PAY_URL();
		try {
			// Hashtable rejects null values, so a RefundImpl getter returning null makes put
			// throw, and the exception reaches the caller.
			Map<String, String> reqMap = new Hashtable<String, String>();

			reqMap.put("version", REF_PAY_VERSION());
			reqMap.put("charset", CHARSET);
			reqMap.put("signMethod", SIGNMETHOD);
			reqMap.put("transType", REF_TRANSTYPE());
			reqMap.put("merId", merId);
			reqMap.put("orderTime", refund.orderTime()); //商品订单日期
			reqMap.put("orderNumber", refund.orderId()); //订单ID
			reqMap.put("qid", refund.transId()); //交易 qid
			reqMap.put("refAmount", refund.refAmount()); //退款金额
			reqMap.put("orderCurrency", ORDERCURRENCY);
			reqMap.put("refInfo", refund.refInfo());

			String signature = CBCUtils.getDigest(reqMap, SIGNKEY(),SIGNMETHOD, CHARSET);
			reqMap.put("sign", signature);

			Logs.d("向清算平台发送退款请求:\n" + reqMap.toString());
			String respStr = HttpConnManager.sendPost(url, reqMap, CHARSET);
			System.out.println("清算平台同步响应:" + respStr);
			Map<String, String> respMap = BankUtils.stringToMap(respStr);
			boolean b = false;

			// SIGNMETHOD is the constant MD5, so b is set only by this branch.
			if (SIGNMETHOD.equalsIgnoreCase("MD5")) {
				//MD5
				b = CBCUtils.validate(respMap, signkey);
			} else if (SIGNMETHOD.equalsIgnoreCase("RSA")) {
				//证书
				BankException.writeThread(BankException.ErrorType.VALIDATE,"","不支持的签名方式",respMap); 
			}
			Logs.d("===========");
			
			//验签成功，输出响应结果
			if (b) {
				String respCode = respMap.get("respCode");
				String respMsg = respMap.get("respMsg");

				Logs.i("respCode=" + respCode);
				Logs.i("respMsg=" + URLDecoder.decode(respMsg, CHARSET));
			} else {
				Logs.d("签名验证失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed signature check is only logged, while an exception is rethrown to the
			// caller.
			throw e;
		}
	}
}
