/*
 * Stand-in for PSBC's payment gateway (part of the stand-in gateway): the browser's pay form
 * (/psbc/pay, Plain and Signature) and the order query (/psbc/query, IQSR packet). Requests are
 * checked with the merchant's certificate; answers are signed with the paygate key (MD5withRSA, hex).
 */
package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;

public class PsbcStandIn {

	static final KeyStore KEYSTORE = load();

	static KeyStore load() {
		try (InputStream in = PsbcStandIn.class.getResourceAsStream(GatewayServer.KEYS.getProperty("psbc.keystore"))) {
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(in, GatewayServer.KEYS.getProperty("psbc.keystore_password").toCharArray());
			return ks;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String handle(GatewayServer.Request r) throws Exception {
		if (r.path.equals("/psbc/pay")) {
			if (!verify(r.params.get("Plain"), r.params.get("Signature"))) {
				return "<html><body>签名错误</body></html>";
			}
			Map<String, String> order = GatewayServer.pairs(r.params.get("Plain"), "\\|");
			GatewayServer.save("psbc", order.get("TermSsn"), order);
			return "<html><body>邮储支付: 订单" + order.get("TermSsn") + "</body></html>";
		}
		if (r.path.equals("/psbc/query")) {
			String plain = unescape(tag(r.body, "Plain"));
			if (!verify(plain, tag(r.body, "Signature"))) {
				return "<packet><ErrorCode>EPAY0001</ErrorCode><ErrorMsg>签名错误</ErrorMsg></packet>";
			}
			Map<String, String> order = GatewayServer.find("psbc", GatewayServer.pairs(plain, "\\|").get("TermSsn"));
			if (order == null) {
				return "<packet><ErrorCode>EPAY0002</ErrorCode><ErrorMsg>订单不存在</ErrorMsg></packet>";
			}
			boolean paid = order.containsKey("paid");
			String answer = "TermSsn=" + order.get("TermSsn") + "|AcqSsn=" + order.getOrDefault("trade_no", "") + "|SettDate="
					+ GatewayServer.now("yyyyMMdd") + "|TranAmt=" + order.get("TranAmt") + "|CompFlag=" + (paid ? "00" : "02")
					+ "|RespCode=" + (paid ? "00000000" : "") + "|MercCode=" + order.get("MercCode");
			Signature signature = Signature.getInstance("MD5withRSA");
			signature.initSign((PrivateKey) KEYSTORE.getKey("paygate", GatewayServer.KEYS.getProperty("psbc.keystore_password").toCharArray()));
			signature.update(answer.getBytes(StandardCharsets.UTF_8));
			return "<?xml version='1.0' encoding='UTF-8'?><packet><Plain>" + answer + "</Plain><Signature>" + Hex.encodeHexString(signature.sign()) + "</Signature></packet>";
		}
		return null;
	}

	static boolean verify(String plain, String hex) throws Exception {
		Signature signature = Signature.getInstance("MD5withRSA");
		signature.initVerify(KEYSTORE.getCertificate("merchant"));
		signature.update(plain.getBytes(StandardCharsets.UTF_8));
		return signature.verify(Hex.decodeHex(hex.toCharArray()));
	}

	static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}
}
