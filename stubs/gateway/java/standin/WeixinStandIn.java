/*
 * Stand-in for WeChat Pay (part of the stand-in gateway): unified order, order query and bill
 * download (/weixin/pay/...), and the payment notification XML to the order's notify_url. Every
 * message is signed MD5 with the partner key: sorted non-empty k=v&... then &key=KEY, upper-case hex.
 */
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeixinStandIn {

	static String handle(GatewayServer.Request r) throws Exception {
		Map<String, String> req = xmlToMap(r.body);
		Map<String, String> answer = new TreeMap<String, String>();
		if (!sign(req).equals(req.get("sign"))) {
			answer.put("return_code", "FAIL");
			answer.put("return_msg", "签名错误");
			return mapToXml(answer);
		}
		if (r.path.equals("/weixin/pay/downloadbill")) {
			return bill(req.get("appid"), req.get("bill_date"));
		}
		answer.put("return_code", "SUCCESS");
		answer.put("return_msg", "OK");
		answer.put("appid", req.get("appid"));
		answer.put("mch_id", req.get("mch_id"));
		answer.put("nonce_str", Long.toHexString(System.nanoTime()));
		if (r.path.equals("/weixin/pay/unifiedorder")) {
			Map<String, String> order = new TreeMap<String, String>(req);
			order.remove("sign");
			order.remove("nonce_str");
			GatewayServer.save("weixin", req.get("out_trade_no"), order);
			answer.put("result_code", "SUCCESS");
			answer.put("trade_type", req.get("trade_type"));
			answer.put("prepay_id", "wx" + Long.toHexString(System.nanoTime()));
			answer.put("code_url", "weixin://wxpay/bizpayurl?pr=" + req.get("out_trade_no"));
		} else if (r.path.equals("/weixin/pay/orderquery")) {
			Map<String, String> order = GatewayServer.find("weixin", req.get("out_trade_no"));
			for (Map<String, String> o : GatewayServer.ORDERS.values()) {
				order = order == null && req.getOrDefault("transaction_id", "-").equals(o.get("trade_no")) ? o : order;
			}
			if (order == null || !order.get("appid").equals(req.get("appid"))) {
				answer.put("result_code", "FAIL");
				answer.put("err_code", "ORDERNOTEXIST");
				answer.put("err_code_des", "此交易订单号不存在");
			} else {
				answer.put("result_code", "SUCCESS");
				answer.putAll(payment(order));
				answer.put("trade_state", order.containsKey("paid") ? "SUCCESS" : "NOTPAY");
			}
		} else {
			return null;
		}
		answer.put("sign", sign(answer));
		return mapToXml(answer);
	}

	/** An app order is made by the phone's own call to WeChat: /pay makes a paid one for a test. */
	static Map<String, String> appOrder(String orderId, String totalFee) {
		Map<String, String> order = new TreeMap<String, String>();
		order.put("appid", GatewayServer.KEYS.getProperty("weixin.app_appid"));
		order.put("mch_id", GatewayServer.KEYS.getProperty("weixin.mch_id"));
		order.put("out_trade_no", orderId);
		order.put("total_fee", totalFee == null ? "1" : totalFee);
		order.put("trade_type", "APP");
		order.put("body", "APP支付");
		GatewayServer.save("weixin", orderId, order);
		return order;
	}

	static Map<String, String> payment(Map<String, String> order) {
		Map<String, String> fields = new TreeMap<String, String>();
		fields.put("out_trade_no", order.get("out_trade_no"));
		fields.put("total_fee", order.get("total_fee"));
		fields.put("cash_fee", order.get("total_fee"));
		fields.put("fee_type", "CNY");
		fields.put("cash_fee_type", "CNY");
		fields.put("trade_type", order.get("trade_type"));
		fields.put("attach", order.getOrDefault("attach", ""));
		if (order.containsKey("paid")) {
			fields.put("transaction_id", order.get("trade_no"));
			fields.put("time_end", order.get("paid").replaceAll("[- :]", ""));
			fields.put("openid", "oUpF8uMuAJO_M2pxb1Q9zNjWeS6o");
			fields.put("bank_type", "CFT");
		}
		return fields;
	}

	/** The notification XML of a paid order. */
	public static String notification(Map<String, String> order) throws Exception {
		Map<String, String> fields = payment(order);
		fields.put("return_code", "SUCCESS");
		fields.put("result_code", "SUCCESS");
		fields.put("appid", order.get("appid"));
		fields.put("mch_id", order.get("mch_id"));
		fields.put("nonce_str", Long.toHexString(System.nanoTime()));
		fields.put("sign", sign(fields));
		return mapToXml(fields);
	}

	/** The day's bill of an appid: a row of 24 back-quoted columns a paid order, then the totals. */
	static String bill(String appid, String day) {
		List<Map<String, String>> paid = new ArrayList<Map<String, String>>();
		for (Map<String, String> o : GatewayServer.ORDERS.values()) {
			if ("weixin".equals(o.get("gateway")) && appid.equals(o.get("appid")) && o.containsKey("paid") && o.get("paid").replace("-", "").startsWith(day)) {
				paid.add(o);
			}
		}
		if (paid.isEmpty()) {
			return "<xml><return_code><![CDATA[FAIL]]></return_code><return_msg><![CDATA[No Bill Exist]]></return_msg></xml>";
		}
		StringBuilder csv = new StringBuilder("交易时间,公众账号ID,商户号,子商户号,设备号,微信订单号,商户订单号,用户标识,交易类型,交易状态,付款银行,货币种类,总金额,代金券或立减优惠金额,微信退款单号,商户退款单号,退款金额,代金券或立减优惠退款金额,退款类型,退款状态,商品名称,商户数据包,手续费,费率\r\n");
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal poundage = BigDecimal.ZERO;
		for (Map<String, String> o : paid) {
			BigDecimal fee = new BigDecimal(o.get("total_fee")).movePointLeft(2);
			BigDecimal charge = fee.multiply(new BigDecimal("0.006")).setScale(5, BigDecimal.ROUND_HALF_UP);
			total = total.add(fee);
			poundage = poundage.add(charge);
			String[] row = { o.get("paid"), appid, o.get("mch_id"), "0", "", o.get("trade_no"), o.get("out_trade_no"), "oUpF8uMuAJO_M2pxb1Q9zNjWeS6o", o.get("trade_type"), "SUCCESS", "CFT", "CNY",
					fee.toPlainString(), "0.00", "0", "0", "0.00", "0.00", "", "", o.getOrDefault("body", ""), o.getOrDefault("attach", ""), charge.toPlainString(), "0.60%" };
			csv.append('`').append(String.join(",`", row)).append("\r\n");
		}
		csv.append("总交易单数,总交易额,总退款金额,总代金券或立减优惠退款金额,手续费总金额\r\n");
		csv.append("`").append(paid.size()).append(",`").append(total.toPlainString()).append(",`0.00,`0.00,`").append(poundage.toPlainString()).append("\r\n");
		return csv.toString();
	}

	static String sign(Map<String, String> fields) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(fields).entrySet()) {
			if (!e.getKey().equals("sign") && e.getValue() != null && !e.getValue().isEmpty()) {
				text.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		return BackOfficeStandIn.md5(text + "key=" + GatewayServer.KEYS.getProperty("weixin.partner_key")).toUpperCase();
	}

	static Map<String, String> xmlToMap(String xml) {
		Map<String, String> map = new TreeMap<String, String>();
		Matcher m = Pattern.compile("<(\\w+)>(?:<!\\[CDATA\\[(.*?)\\]\\]>|([^<]*))</\\1>", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			map.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
		}
		return map;
	}

	static String mapToXml(Map<String, String> map) {
		StringBuilder xml = new StringBuilder("<xml>");
		for (Map.Entry<String, String> e : map.entrySet()) {
			xml.append('<').append(e.getKey()).append("><![CDATA[").append(e.getValue()).append("]]></").append(e.getKey()).append('>');
		}
		return xml.append("</xml>").toString();
	}
}
