/*
 * Stand-in for ABC's merchant client (not served by any registry): Base64 decoding.
 */
package com.abc.trustpay.client;

public class Base64 {

	public static byte[] decode(String text) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(text);
	}
}
