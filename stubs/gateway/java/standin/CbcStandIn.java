/*
 * Stand-in for CBC's payment platform (part of the stand-in gateway): the browser's pay form
 * (/cbc/pay), the order query (/cbc/query, <document> XML) and the refund (/cbc/refund, k=v&...),
 * and the payment notification form to the order's backEndUrl. Every message is signed with the
 * shared key: MD5 over k=v&... then the MD5 of the key.
 */
package standin;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CbcStandIn {

	/** Refund requests accepted. */
	public static final List<Map<String, String>> REFUNDS = new CopyOnWriteArrayList<Map<String, String>>();

	static String handle(GatewayServer.Request r) throws Exception {
		Map<String, String> p = r.params;
		if (r.path.equals("/cbc/pay")) {
			if (!digest(new TreeMap<String, String>(p), true).equalsIgnoreCase(p.get("sign"))) {
				return "<html><body>签名错误</body></html>";
			}
			Map<String, String> order = new TreeMap<String, String>(p);
			order.remove("sign");
			GatewayServer.save("cbc", p.get("orderNumber"), order);
			return "<html><body>建行支付: 订单" + p.get("orderNumber") + "</body></html>";
		}
		Map<String, String> order = GatewayServer.find("cbc", p.get("orderNumber"));
		if (r.path.equals("/cbc/query")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><document>");
			if (!digest(p, false).equalsIgnoreCase(p.get("sign"))) {
				xml.append("<respCode>01</respCode><respMsg>签名错误</respMsg>");
			} else if (order == null) {
				xml.append("<respCode>03</respCode><respMsg>订单不存在</respMsg>");
			} else {
				xml.append("<respCode>00</respCode><respMsg>查询成功</respMsg><queryorder>");
				for (Map.Entry<String, String> e : notification(order).entrySet()) {
					xml.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
				}
				xml.append("</queryorder>");
			}
			return xml.append("</document>").toString();
		}
		if (r.path.equals("/cbc/refund")) {
			Map<String, String> answer = new TreeMap<String, String>();
			answer.put("charset", "UTF-8");
			answer.put("signMethod", "MD5");
			answer.put("orderNumber", p.get("orderNumber"));
			if (!digest(new TreeMap<String, String>(p), true).equalsIgnoreCase(p.get("sign"))) {
				answer.put("respCode", "01");
				answer.put("respMsg", URLEncoder.encode("签名错误", "UTF-8"));
			} else if (order == null || !order.containsKey("paid") || Integer.parseInt(p.get("refAmount")) > Integer.parseInt(order.get("orderAmount"))) {
				answer.put("respCode", "03");
				answer.put("respMsg", URLEncoder.encode("订单未支付或退款金额有误", "UTF-8"));
			} else {
				REFUNDS.add(p);
				answer.put("qid", order.get("trade_no"));
				answer.put("respCode", "00");
				answer.put("respMsg", URLEncoder.encode("退款成功", "UTF-8"));
			}
			answer.put("sign", digest(answer, false));
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> e : answer.entrySet()) {
				text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
			}
			return text.toString();
		}
		return null;
	}

	/** The notification fields of an order (state 1 once paid, 0 before), signed. */
	public static Map<String, String> notification(Map<String, String> order) throws Exception {
		Map<String, String> fields = new TreeMap<String, String>();
		fields.put("version", order.get("version"));
		fields.put("charset", "UTF-8");
		fields.put("signMethod", "MD5");
		fields.put("transType", order.get("transType"));
		fields.put("merId", order.get("merId"));
		fields.put("orderNumber", order.get("orderNumber"));
		fields.put("orderAmount", order.get("orderAmount"));
		fields.put("orderCurrency", order.get("orderCurrency"));
		fields.put("orderTime", order.get("orderTime"));
		fields.put("payAmount", order.get("orderAmount"));
		fields.put("qid", order.getOrDefault("trade_no", "0"));
		fields.put("state", order.containsKey("paid") ? "1" : "0");
		fields.put("respCode", "00");
		fields.put("sign", digest(fields, false));
		return fields;
	}

	/** MD5 over k=v&... of the fields but sign (empty values left out when skipEmpty), then MD5 of the key. */
	static String digest(Map<String, String> fields, boolean skipEmpty) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : new LinkedHashMap<String, String>(fields).entrySet()) {
			if (!e.getKey().equals("sign") && !(skipEmpty && e.getValue().isEmpty())) {
				text.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		return BackOfficeStandIn.md5(text + BackOfficeStandIn.md5(GatewayServer.KEYS.getProperty("cbc.signkey")));
	}
}
