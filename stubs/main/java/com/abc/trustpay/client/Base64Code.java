/*
 * Stand-in for ABC's merchant client (not served by any registry): Base64 text to UTF-8 text.
 */
package com.abc.trustpay.client;

import java.nio.charset.StandardCharsets;

public class Base64Code {

	public static String Decode64(String text) {
		return new String(Base64.decode(text), StandardCharsets.UTF_8);
	}
}
