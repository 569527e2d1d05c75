/*
 * Stand-in for SXNXS's payment gateway (part of the stand-in gateway): the browser's pay form
 * (/sxnxs/pay, transData and signMsg), the order query (/sxnxs/query1, JSON {transData, signMsg})
 * and the notification JSON {tranMsg, signMsg} to the order's backURL. Requests are checked with the
 * merchant's certificate, answers signed with the bank key: SHA1withRSA, Base64.
 */
package standin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class SxnxsStandIn {

	static final KeyStore KEYSTORE = load();

	static KeyStore load() {
		try (InputStream in = SxnxsStandIn.class.getResourceAsStream(GatewayServer.KEYS.getProperty("sxnxs.keystore"))) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, GatewayServer.KEYS.getProperty("sxnxs.keystore_password").toCharArray());
			return ks;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String handle(GatewayServer.Request r) throws Exception {
		if (r.path.equals("/sxnxs/pay")) {
			if (!verify(r.params.get("transData"), r.params.get("signMsg"))) {
				return "<html><body>签名错误</body></html>";
			}
			Map<String, String> order = new TreeMap<String, String>(GatewayServer.pairs(r.params.get("transData"), "&"));
			GatewayServer.save("sxnxs", order.get("merchOrderId"), order);
			return "<html><body>农信支付: 订单" + order.get("merchOrderId") + "</body></html>";
		}
		if (r.path.equals("/sxnxs/query1")) {
			JSONObject request = new JSONObject(r.body);
			Map<String, String> answer = new TreeMap<String, String>();
			if (!verify(request.getString("transData"), request.getString("signMsg"))) {
				answer.put("retCode", "100002");
				answer.put("retMsg", "签名错误");
			} else {
				String orderId = GatewayServer.pairs(request.getString("transData"), "&").get("primMerchOrderId");
				Map<String, String> order = GatewayServer.find("sxnxs", orderId);
				answer.put("primMerchOrderId", orderId);
				if (order == null) {
					answer.put("retCode", "100001");
					answer.put("retMsg", "订单不存在");
				} else {
					answer.put("retCode", "000000");
					answer.put("retMsg", "查询成功");
					answer.putAll(paid(order));
				}
			}
			return signed("transData", answer).toString();
		}
		return null;
	}

	/** The payment fields of an order: txnStat 00 once paid, 03 (not final) before. */
	static Map<String, String> paid(Map<String, String> order) {
		Map<String, String> fields = new TreeMap<String, String>();
		fields.put("merchId", order.get("merchId"));
		fields.put("merchOrderId", order.get("merchOrderId"));
		fields.put("txnAmt", order.get("txnAmt"));
		fields.put("txnStat", order.containsKey("paid") ? "00" : "03");
		fields.put("txnSeq", order.getOrDefault("trade_no", ""));
		fields.put("txnDate", GatewayServer.now("yyyyMMdd"));
		fields.put("txnTime", GatewayServer.now("yyyyMMddHHmmss"));
		return fields;
	}

	/** The notification JSON {tranMsg, signMsg} of a paid order. */
	public static JSONObject notification(Map<String, String> order) throws Exception {
		return signed("tranMsg", paid(order));
	}

	static JSONObject signed(String name, Map<String, String> fields) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign((PrivateKey) KEYSTORE.getKey("bank", GatewayServer.KEYS.getProperty("sxnxs.keystore_password").toCharArray()));
		signature.update(text.toString().getBytes(StandardCharsets.UTF_8));
		return new JSONObject().put(name, text.toString()).put("signMsg", Base64.getEncoder().encodeToString(signature.sign()));
	}

	static boolean verify(String text, String signMsg) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(KEYSTORE.getCertificate("merchant"));
		signature.update(text.getBytes(StandardCharsets.UTF_8));
		return signature.verify(Base64.getDecoder().decode(signMsg));
	}
}
