/*
 * Sends one fixed, already-encoded payment result message to the html5 result page as an HTTP
 * POST, so the notification path can be exercised by hand without the bank. The message travels in
 * the query string rather than in the request body.
 */
package com.alrilin.bank.abc;

import com.alrilin.httpclient.v45.HttpConnManager;

import java.io.UnsupportedEncodingException;

public class Test {
	
	public static void main(String[] args) throws UnsupportedEncodingException {
		String data = "MSG=PE1TRz48TWVzc2FnZT48VHJ4UmVzcG9uc2U+PFJldHVybkNvZGU+MDAwMDwvUmV0dXJuQ29kZT48RXJyb3JNZXNzYWdlPr270tezybmmPC9FcnJvck1lc3NhZ2U+PEVDTWVyY2hhbnRUeXBlPkCVVM8L0VDTWVyY2hhbnRUeXBlPjxNZXJjaGFudElEPjEwMzg4MjYxMDAwMDAzMTwvTWVyY2hhbnRJRD48VHJ4VHlwZT5BQkNDYXJkUGF5PC9UcnhUeXBlPjxPcmRlck5vPjIwMTcwOTI2MDAwMDIzODI8L09yZGyTm8+PEFtb3VudD4wLjAxPC9BbW91bnQ+PEJhdGNoTm8+MDAyMjYxPC9CYXRjaE5vPjxWb3VjaGVyTm8+MDE1NDcyPC9Wb3VjaGVyTm8+PEhvc3REYXRlPjIwMTcvMDkvMjY8L0hvc3REYXRlPjxIb3N0VGltZT4xNDo0OTowMTwvSG9zdFRpbWU+PFBheVR5cGU+RVAwNDg8L1BheVR5cGU+PE5vdGlmeVR5cGU+MDwvTm90aWZ5VHlwZT48aVJzcFJlZj45UUVDRVAwMTE0Mzk0MjIxMTk2MTwvaVJzcFJlZj48L1RyeFJlc3BvbnNlPjwvTWVzc2FnZT48U2lnbmF0dXJlLUFsZ29yaXRobT5TSEExd2l0aFJTQTwvU2lnbmF0dXJlLUFsZ29yaXRobT48U2lnbmF0dXJlPmZ6UDJZLytyeTlZdU1FeGo0TlJxR2E4cjV5N3VIVklIWldiM3B0TFVmR0VkOUlSTnNVZEdueDJaTzdHK2N3czdmMHhpREs3R1lIaTdsdDRiak8wdFovZCttQ04yay9xcGNUUHc0K2I1eHgvQmY2YmNzK1VscHlwZVJxQkZLak9GWGtqdGF0RTNRNjkzank3dVp2U0lYRmw2S3JKek93eW4zL2c0RGdxVUI2dz08L1NpZ25hdHVyZT48L01TRz4=, submitButton=\u00e8??????????\u00b7??????";
		// A space left in the string would break the request URL, so each one becomes %20 before
		// the URL is built; other characters are passed through unchanged.
		data=data.replaceAll(" ", "%20");
		// The body is an empty string, so everything the page can read arrives through the query
		// string appended here.
		HttpConnManager.sendPost("http://192.168.1.200:9010/bank/abc/html5/payresult.jsp?"+data, "", "utf-8");
	}

}
