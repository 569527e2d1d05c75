/*
 * Stand-in for PSBC's merchant client (not served by any registry): MD5withRSA signature as hex,
 * the form PSBCUtils.verify checks.
 */
package com.psbc.payment.client.core;

import java.security.PrivateKey;

import org.apache.commons.codec.binary.Hex;

public class Signature {

	public String sign(String plain, PrivateKey privateKey) throws Exception {
		java.security.Signature signature = java.security.Signature.getInstance("MD5withRSA");
		signature.initSign(privateKey);
		signature.update(plain.getBytes());
		return Hex.encodeHexString(signature.sign());
	}
}
