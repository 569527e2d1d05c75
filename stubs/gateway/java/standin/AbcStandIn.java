/*
 * Stand-in for ABC's payment platform (part of the stand-in gateway): the merchant client's JSON
 * requests (/abc/trustpay: payment request, order query) and the payment result MSG posted to the
 * order's ResultNotifyURL, Base64 of <MSG><Message>...</Message><Signature>...</Signature></MSG>
 * signed SHA1withRSA with the bank key over the Message element.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AbcStandIn {

	static String handle(GatewayServer.Request r) throws Exception {
		if (r.path.startsWith("/abc/pay/")) {
			return GatewayServer.find("abc", r.path.substring("/abc/pay/".length())) == null ? null : "<html><body>农行支付</body></html>";
		}
		JSONObject request = new JSONObject(r.body);
		JSONObject answer = new JSONObject();
		if (request.optString("TrxType").equals("PayReq")) {
			JSONObject order = request.getJSONObject("Order");
			if (!order.optString("OrderAmount").matches("[0-9]+(\\.[0-9]{1,2})?") || Double.parseDouble(order.getString("OrderAmount")) <= 0) {
				return answer.put("ReturnCode", "1101").put("ErrorMessage", "订单金额格式错误[" + order.optString("OrderAmount") + "]").toString();
			}
			Map<String, String> saved = new TreeMap<String, String>();
			for (String key : order.keySet()) {
				saved.put(key, order.optString(key));
			}
			saved.put("ResultNotifyURL", request.optString("ResultNotifyURL"));
			GatewayServer.save("abc", order.getString("OrderNo"), saved);
			return answer.put("ReturnCode", "0000").put("ErrorMessage", "交易成功").put("PaymentURL", "http://127.0.0.1:" + GatewayServer.PORT + "/abc/pay/" + order.getString("OrderNo")).toString();
		}
		if (request.optString("TrxType").equals("Query")) {
			Map<String, String> order = GatewayServer.find("abc", request.optString("OrderNo"));
			if (order == null) {
				return answer.put("ReturnCode", "2302").put("ErrorMessage", "订单不存在").toString();
			}
			JSONObject detail = new JSONObject().put("OrderNo", order.get("OrderNo")).put("OrderAmount", order.get("OrderAmount"));
			detail.put("OrderDate", order.get("OrderDate")).put("OrderTime", order.get("OrderTime")).put("Status", order.containsKey("paid") ? "04" : "01");
			String encoded = Base64.getEncoder().encodeToString(detail.toString().getBytes(StandardCharsets.UTF_8));
			return answer.put("ReturnCode", "0000").put("ErrorMessage", "交易成功").put("Order", encoded).toString();
		}
		return answer.put("ReturnCode", "9999").put("ErrorMessage", "未知交易类型").toString();
	}

	/** The MSG of a paid order's payment result. */
	public static String notification(Map<String, String> order) throws Exception {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("ReturnCode", "0000");
		fields.put("ErrorMessage", "交易成功");
		fields.put("TrxType", "PayReq");
		fields.put("OrderNo", order.get("OrderNo"));
		fields.put("Amount", order.get("OrderAmount"));
		fields.put("HostDate", order.get("paid").substring(0, 10).replace('-', '/'));
		fields.put("HostTime", order.get("paid").substring(11));
		fields.put("iRspRef", order.get("trade_no"));
		StringBuilder message = new StringBuilder("<TrxResponse>");
		for (Map.Entry<String, String> e : fields.entrySet()) {
			message.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
		}
		return msg(message.append("</TrxResponse>").toString());
	}

	/** Base64 of the signed MSG around a Message's content. */
	public static String msg(String message) throws Exception {
		byte[] key = Base64.getDecoder().decode(GatewayServer.KEYS.getProperty("abc.bank_private_key"));
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
		signature.update(message.getBytes(StandardCharsets.UTF_8));
		String xml = "<MSG><Message>" + message + "</Message><Signature-Algorithm>SHA1withRSA</Signature-Algorithm><Signature>"
				+ Base64.getEncoder().encodeToString(signature.sign()) + "</Signature></MSG>";
		return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
	}
}
