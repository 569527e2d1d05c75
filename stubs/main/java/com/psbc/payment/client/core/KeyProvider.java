/*
 * Stand-in for PSBC's merchant client (not served by any registry): reads keys and certificates
 * from a Java keystore.
 */
package com.psbc.payment.client.core;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

public class KeyProvider {

	private final KeyStore keyStore;

	public KeyProvider(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public static KeyStore getInstance(String file, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = new FileInputStream(file);
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	public PrivateKey getPrivateKey(String alias, String password) throws Exception {
		return (PrivateKey) keyStore.getKey(alias, password.toCharArray());
	}

	public Certificate getCertificate(String alias) throws Exception {
		return keyStore.getCertificate(alias);
	}
}
