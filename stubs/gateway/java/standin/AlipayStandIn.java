/*
 * Stand-in for Alipay (part of the stand-in gateway): the SDK's gateway.do form post
 * (alipay.trade.precreate, alipay.trade.query), the app orderString a phone hands over (/alipay/app),
 * and the signed payment notification. Requests are checked with the app's public key; answers and
 * notifications are signed RSA2 with the gateway's private key.
 */
package standin;

import com.alipay.api.internal.util.AlipaySignature;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AlipayStandIn {

	static String handle(GatewayServer.Request r) throws Exception {
		Map<String, String> params = r.path.equals("/alipay/app") ? GatewayServer.parseForm(r.body) : r.params;
		String method = params.getOrDefault("method", "");
		JSONObject answer = new JSONObject();
		if (!AlipaySignature.rsaCheckV2(params, GatewayServer.KEYS.getProperty("alipay.app_public_key"), "UTF-8", "RSA2")) {
			answer.put("code", "40002").put("msg", "Invalid Arguments").put("sub_code", "isv.invalid-signature").put("sub_msg", "验签出错");
		} else if (method.equals("alipay.trade.precreate") || method.equals("alipay.trade.app.pay")) {
			JSONObject biz = new JSONObject(params.get("biz_content"));
			String orderId = biz.getString("out_trade_no");
			Map<String, String> order = new TreeMap<String, String>();
			order.put("out_trade_no", orderId);
			order.put("total_amount", biz.getString("total_amount"));
			order.put("subject", biz.optString("subject"));
			order.put("app_id", params.get("app_id"));
			order.put("notify_url", params.getOrDefault("notify_url", ""));
			order.put("gmt_create", GatewayServer.now("yyyy-MM-dd HH:mm:ss"));
			GatewayServer.save("alipay", orderId, order);
			answer.put("code", "10000").put("msg", "Success").put("out_trade_no", orderId);
			answer.put("qr_code", "http://127.0.0.1:" + GatewayServer.PORT + "/alipay/qr/" + orderId);
		} else if (method.equals("alipay.trade.query")) {
			JSONObject biz = new JSONObject(params.get("biz_content"));
			Map<String, String> order = GatewayServer.find("alipay", biz.optString("out_trade_no", null));
			for (Map<String, String> o : GatewayServer.ORDERS.values()) {
				if (order == null && biz.optString("trade_no", "-").equals(o.get("trade_no"))) {
					order = o;
				}
			}
			if (order == null) {
				answer.put("code", "40004").put("msg", "Business Failed").put("sub_code", "ACQ.TRADE_NOT_EXIST").put("sub_msg", "交易不存在");
			} else {
				answer.put("code", "10000").put("msg", "Success").put("out_trade_no", order.get("out_trade_no"));
				answer.put("total_amount", order.get("total_amount"));
				answer.put("trade_status", order.containsKey("paid") ? "TRADE_SUCCESS" : "WAIT_BUYER_PAY");
				if (order.containsKey("paid")) {
					answer.put("trade_no", order.get("trade_no")).put("send_pay_date", order.get("paid")).put("buyer_logon_id", "buy***@example.com");
				}
			}
		} else {
			answer.put("code", "40004").put("msg", "Business Failed").put("sub_code", "isv.invalid-method").put("sub_msg", method);
		}
		if (r.path.equals("/alipay/app")) {
			return answer.toString();
		}
		String content = answer.toString();
		return "{\"" + method.replace('.', '_') + "_response\":" + content + ",\"sign\":\"" + sign(content) + "\"}";
	}

	static String sign(String content) throws Exception {
		return AlipaySignature.rsa256Sign(content, GatewayServer.KEYS.getProperty("alipay.gateway_private_key"), "UTF-8");
	}

	/** The signed notification fields of a paid order. */
	public static Map<String, String> notification(Map<String, String> order) throws Exception {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("notify_time", GatewayServer.now("yyyy-MM-dd HH:mm:ss"));
		fields.put("notify_type", "trade_status_sync");
		fields.put("notify_id", order.get("trade_no"));
		fields.put("app_id", order.get("app_id"));
		fields.put("seller_id", GatewayServer.KEYS.getProperty("alipay.seller_id"));
		fields.put("seller_email", GatewayServer.KEYS.getProperty("alipay.seller_email"));
		fields.put("out_trade_no", order.get("out_trade_no"));
		fields.put("trade_no", order.get("trade_no"));
		fields.put("trade_status", "TRADE_SUCCESS");
		fields.put("total_amount", order.get("total_amount"));
		fields.put("receipt_amount", order.get("total_amount"));
		fields.put("subject", order.get("subject"));
		fields.put("buyer_logon_id", "buy***@example.com");
		fields.put("gmt_create", order.get("gmt_create"));
		fields.put("gmt_payment", order.get("paid"));
		return signed(fields);
	}

	/** Signs notification fields as rsaCheckV1 checks them (sign and sign_type left out). */
	public static Map<String, String> signed(Map<String, String> fields) throws Exception {
		fields.remove("sign");
		fields.remove("sign_type");
		fields.put("sign", sign(AlipaySignature.getSignCheckContentV1(fields)));
		fields.put("sign_type", "RSA2");
		return fields;
	}
}
