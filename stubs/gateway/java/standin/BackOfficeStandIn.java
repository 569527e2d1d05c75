/*
 * Stand-in for the push service and the SPG back office (part of the stand-in gateway). Push checks
 * the message's sign with the push key and records it. SPG marks orders paid (/AppOrder/xgdd.html),
 * answers a meter's price list from spg-meters.properties (/KBUser/SelWriteCardPrice.html) and records
 * the write-off posted to any other address; a write-off for a meter it does not know is refused.
 */
package standin;

import java.security.MessageDigest;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackOfficeStandIn {

	static final Properties METERS = GatewayServer.load("/spg-meters.properties");

	static String push(GatewayServer.Request r) throws Exception {
		JSONObject data = new JSONObject(r.params.get("data"));
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (String key : data.keySet()) {
			if (!key.equals("sign")) {
				sorted.put(key, data.optString(key));
			}
		}
		String sign = md5(GatewayServer.KEYS.getProperty("push.signkey"));
		for (String key : sorted.keySet()) {
			sign += "&" + key + "=" + sorted.get(key);
		}
		if (!md5(sign).equals(data.optString("sign"))) {
			return fail("签名错误");
		}
		GatewayServer.PUSHES.add(data);
		return new JSONObject().put("code", "1").put("message", "推送成功").toString();
	}

	static String spg(GatewayServer.Request r) throws Exception {
		JSONObject params = new JSONObject(r.body).getJSONObject("params");
		String path = r.path.substring("/spg".length());
		GatewayServer.SPG_CALLS.add(new JSONObject().put("path", path).put("params", params));
		if (path.equals("/AppOrder/xgdd.html")) {
			return params.optString("ddbh").isEmpty() ? fail("缺少订单编号") : ok(new JSONObject());
		}
		String meter = METERS.getProperty(params.optString("dnbh"));
		if (meter == null) {
			return fail("表号不存在[" + params.optString("dnbh") + "]");
		}
		if (path.equals("/KBUser/SelWriteCardPrice.html")) {
			String[] v = meter.split(",");
			JSONObject price = new JSONObject().put("djbbh", v[0]).put("obj_id", v[1]);
			for (int i = 1; i <= 4; i++) {
				price.put("fee" + i, v[2 * i]).put("ladder_rate" + i, v[2 * i + 1]);
			}
			return ok(new JSONObject().put("price", new JSONArray().put(price)));
		}
		return ok(new JSONObject());
	}

	private static String ok(JSONObject dataset) {
		return new JSONObject().put("code", "1").put("message", "").put("dataset", dataset).toString();
	}

	private static String fail(String message) {
		return new JSONObject().put("code", "-1").put("message", message).toString();
	}

	static String md5(String text) throws Exception {
		return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
	}
}
