/*
 * Signs outgoing fields with a PKCS12 private key and verifies incoming ones against a bank
 * certificate, both with SHA1withRSA over the same sorted key=value text. sign returns that text
 * as transData with its signature as signMsg, and validate expects a map with those two keys.
 * createAutoFormSubmitHtml turns such a map into a page that posts itself; the rest read a request
 * body, flatten a JSONObject and read one database value.
 */
package com.alrilin.bank.sxnxs;

import com.alrilin.bank.BankConn;
import com.alrilin.bank.sxnxs.html5.Html5Conf;
import com.alrilin.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;

/**
 * 山西农信签名验签工具类
 */
public class SxnxsUtils {

	/**
	 * 签名: transData为除signMsg外按键排序的k=v&..., signMsg为其SHA1withRSA签名(Base64)
	 */
	public static Map<String, String> sign(Map<String, String> map, String charset) throws Exception {
		StringBuilder text = new StringBuilder();
		// TreeMap orders keys in natural String order, e.g. {b=2, a=1, signMsg=x} yields a=1&b=2
		// with no leading ampersand; the returned map holds only transData and signMsg, not the
		// input fields.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(map).entrySet()) {
			if (!e.getKey().equals("signMsg")) {
				text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			}
		}
		Map<String, String> result = new HashMap<String, String>();
		result.put("transData", text.toString());
		result.put("signMsg", signByStr(text.toString(), charset));
		return result;
	}

	/**
	 * 用商户私钥(PKCS12)签名
	 */
	public static String signByStr(String text, String charset) throws Exception {
		// The key store is read from disk on every call; its first alias is used, and the store
		// password is also used as the key password.
		KeyStore ks = loadKeyStore(Html5Conf.pfx_path, "PKCS12", Html5Conf.pfx_pwd);
		String alias = ks.aliases().nextElement();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign((PrivateKey) ks.getKey(alias, Html5Conf.pfx_pwd.toCharArray()));
		signature.update(text.getBytes(charset));
		return Base64.encodeBase64String(signature.sign());
	}

	/**
	 * 用银行证书验证{transData, signMsg}
	 */
	public static boolean validate(Map<String, String> map, String charset) throws Exception {
		KeyStore ks = loadKeyStore(Html5Conf.cert_path, Html5Conf.cert_type, Html5Conf.cert_pwd);
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(ks.getCertificate(ks.aliases().nextElement()));
		// Both transData and signMsg must be in the map; the verified bytes are transData in
		// charset, matching what signByStr signed.
		signature.update(map.get("transData").getBytes(charset));
		return signature.verify(Base64.decodeBase64(map.get("signMsg")));
	}

	private static KeyStore loadKeyStore(String path, String type, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		InputStream in = new FileInputStream(path);
		// The finally closes the stream even when load fails, e.g. on a wrong password.
		try {
			ks.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	/**
	 * 自动提交的表单
	 */
	public static String createAutoFormSubmitHtml(String url, Map<String, String> map, String charset) {
		StringBuilder html = new StringBuilder();
		html.append("<html><head><meta http-equiv='Content-Type' content='text/html; charset=" + charset + "'/></head><body>\n");
		html.append("<form id='payform' name='payform' action='" + url + "' method='POST'>\n");
		for (Map.Entry<String, String> e : map.entrySet()) {
			// Attributes use single quotes, so values escape & and '; & is replaced first so the
			// &#39; it emits is not escaped again.
			html.append("<input type='hidden' name='" + e.getKey() + "' value='" + e.getValue().replace("&", "&amp;").replace("'", "&#39;") + "' />\n");
		}
		html.append("</form>\n<script type='text/javascript'>document.payform.submit();</script>\n</body></html>");
		return html.toString();
	}

	/**
	 * 查询首行首列, 无记录返回""
	 */
	public static String getID(String sql) {
		Connection conn = null;
		try {
			conn = BankConn.getConnection();
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			// A SQL NULL in the first column is turned into "" like a missing row, and any
			// exception also gives "", so the three cases look the same to callers.
			String id = rs.next() ? rs.getString(1) : "";
			rs.close();
			st.close();
			return id == null ? "" : id;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			BankConn.release(conn);
		}
	}

	/**
	 * 读取请求内容
	 */
	public static String parseHttpRequest(HttpServletRequest request, String charset) throws Exception {
		return IOUtils.toString(request.getInputStream(), charset);
	}

	/**
	 * JSON转Map
	 */
	public static Map<String, String> jsonToMap(JSONObject json) {
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<String> it = json.keys(); it.hasNext();) {
			String key = it.next();
			// Each value is read as text, so numbers and nested objects come out in their string
			// form.
			map.put(key, json.getString(key, ""));
		}
		return map;
	}
}
