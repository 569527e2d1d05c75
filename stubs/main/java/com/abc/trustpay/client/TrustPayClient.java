/*
 * Stand-in for ABC's merchant client (not served by any registry): its settings
 * (TrustPayClient.properties on the class path), the JSON post to the gateway and the bank
 * certificate.
 */
package com.abc.trustpay.client;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Properties;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class TrustPayClient {

	public static String getProperty(String key) throws Exception {
		Properties properties = new Properties();
		InputStream in = TrustPayClient.class.getResourceAsStream("/TrustPayClient.properties");
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties.getProperty(key, "");
	}

	/** 银行证书(Base64 DER) */
	public static Certificate bankCertificate() throws Exception {
		byte[] der = Base64.decode(getProperty("TrustPayCertificate"));
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** 以JSON提交请求, 返回应答报文 */
	public static JSON post(JSONObject message) throws Exception {
		HttpPost post = new HttpPost(getProperty("TrustPayConnectURL"));
		post.setEntity(new StringEntity(message.toString(), ContentType.APPLICATION_JSON));
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			JSON json = new JSON();
			json.setJsonString(EntityUtils.toString(client.execute(post).getEntity(), "UTF-8"));
			return json;
		} finally {
			client.close();
		}
	}
}
