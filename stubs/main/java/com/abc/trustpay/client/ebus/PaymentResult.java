/*
 * Stand-in for ABC's merchant client (not served by any registry): the payment result message,
 * Base64 of <MSG><Message><TrxResponse>...</TrxResponse></Message><Signature>...</Signature></MSG>,
 * checked (SHA1withRSA over the Message element) with the bank certificate.
 */
package com.abc.trustpay.client.ebus;

import com.abc.trustpay.client.Base64;
import com.abc.trustpay.client.Base64Code;
import com.abc.trustpay.client.TrustPayClient;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentResult {

	private final String message;
	private String returnCode;
	private String errorMessage;

	public PaymentResult(String msg) throws Exception {
		String xml = Base64Code.Decode64(msg);
		message = tag(xml, "Message");
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(TrustPayClient.bankCertificate());
		signature.update(message.getBytes(StandardCharsets.UTF_8));
		if (signature.verify(Base64.decode(tag(xml, "Signature")))) {
			returnCode = getValue("ReturnCode");
			errorMessage = getValue("ErrorMessage");
		} else {
			returnCode = "1301";
			errorMessage = "验证签名失败";
		}
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	public boolean isSuccess() {
		return returnCode.equals("0000");
	}

	public String getValue(String key) {
		return tag(message, key);
	}

	public String getReturnCode() {
		return returnCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
