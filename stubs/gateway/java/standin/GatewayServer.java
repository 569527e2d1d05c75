/*
 * Stand-in payment gateway (not shipped in the war): one server on 127.0.0.1:9090 that answers each
 * payment channel, the push service and the SPG back office in their protocols, from its own state,
 * signing with test keys whose other halves the webapp's settings hold. Orders stay unpaid until
 * /pay?gateway=...&orderId=... marks one paid and sends the channel's signed notification to the
 * address the order carried. Every request it gets is logged.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class GatewayServer {

	public static final int PORT = 9090;

	/** Test keys and secrets of the stand-in. */
	public static final Properties KEYS = load("/standin.properties");

	/** Orders by gateway:orderId; each a map of the order's fields, "paid" set once paid. */
	public static final Map<String, Map<String, String>> ORDERS = new ConcurrentHashMap<String, Map<String, String>>();

	/** Messages the push service accepted (the data JSON). */
	public static final List<JSONObject> PUSHES = new CopyOnWriteArrayList<JSONObject>();

	/** Calls the SPG back office accepted: the path, then the params JSON. */
	public static final List<JSONObject> SPG_CALLS = new CopyOnWriteArrayList<JSONObject>();

	private static HttpServer server;

	public static void main(String[] args) throws Exception {
		start();
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", GatewayServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		log("stand-in gateway on 127.0.0.1:" + PORT);
	}

	static Properties load(String resource) {
		Properties p = new Properties();
		try (InputStream in = GatewayServer.class.getResourceAsStream(resource)) {
			p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(resource, e);
		}
		return p;
	}

	static void log(String text) {
		System.out.println("[stand-in] " + text);
	}

	/** A request: path, raw body, and the query and form fields together. */
	public static class Request {
		public final String path;
		public final String body;
		public final Map<String, String> params;

		Request(String path, String query, String body, boolean form) {
			this.path = path;
			this.body = body;
			this.params = parseForm(query);
			if (form) {
				params.putAll(parseForm(body));
			}
		}
	}

	static Map<String, String> parseForm(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text != null && !text.isEmpty()) {
			for (String pair : text.split("&")) {
				int i = pair.indexOf('=');
				map.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
			}
		}
		return map;
	}

	/** k=v pairs split by a separator, values taken as they stand. */
	static Map<String, String> pairs(String text, String separator) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : text.split(separator)) {
			int i = pair.indexOf('=');
			map.put(pair.substring(0, i), pair.substring(i + 1));
		}
		return map;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	static String encodeForm(Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : map.entrySet()) {
				sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return sb.toString();
	}

	private static void handle(HttpExchange ex) {
		String answer;
		int status = 200;
		try {
			String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Request r = new Request(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery(), body, type.contains("form-urlencoded"));
			log(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.isEmpty() ? "" : "\n  " + body));
			answer = route(r);
			if (answer == null) {
				status = 404;
				answer = "not found";
			}
			log("  => " + status + " " + answer);
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			answer = String.valueOf(e);
		}
		try {
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			ex.sendResponseHeaders(status, bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String route(Request r) throws Exception {
		if (r.path.equals("/pay")) {
			if (r.params.get("gateway").equals("weixinapp")) {
				WeixinStandIn.appOrder(r.params.get("orderId"), r.params.get("total_fee"));
				return pay("weixin", r.params.get("orderId"));
			}
			return pay(r.params.get("gateway"), r.params.get("orderId"));
		} else if (r.path.startsWith("/alipay/")) {
			return AlipayStandIn.handle(r);
		} else if (r.path.startsWith("/cbc/")) {
			return CbcStandIn.handle(r);
		} else if (r.path.startsWith("/psbc/")) {
			return PsbcStandIn.handle(r);
		} else if (r.path.startsWith("/sxnxs/")) {
			return SxnxsStandIn.handle(r);
		} else if (r.path.startsWith("/abc/")) {
			return AbcStandIn.handle(r);
		} else if (r.path.startsWith("/weixin/")) {
			return WeixinStandIn.handle(r);
		} else if (r.path.startsWith("/push/")) {
			return BackOfficeStandIn.push(r);
		} else if (r.path.startsWith("/spg/")) {
			return BackOfficeStandIn.spg(r);
		}
		return null;
	}

	/** Marks an order paid and sends the channel's notification; answers what the notified page said. */
	static String pay(String gateway, String orderId) throws Exception {
		Map<String, String> order = ORDERS.get(gateway + ":" + orderId);
		if (order == null) {
			return null;
		}
		order.put("paid", now("yyyy-MM-dd HH:mm:ss"));
		order.put("trade_no", now("yyyyMMddHHmmssSSS") + Math.abs(orderId.hashCode() % 1000));
		if (gateway.equals("alipay")) {
			return post(order.get("notify_url"), encodeForm(AlipayStandIn.notification(order)), "application/x-www-form-urlencoded; charset=UTF-8");
		} else if (gateway.equals("weixin") && order.containsKey("notify_url")) {
			return post(order.get("notify_url"), WeixinStandIn.notification(order), "text/xml; charset=UTF-8");
		} else if (gateway.equals("sxnxs")) {
			return post(order.get("backURL"), SxnxsStandIn.notification(order).toString(), "application/json; charset=UTF-8");
		} else if (gateway.equals("abc")) {
			return post(order.get("ResultNotifyURL"), "MSG=" + java.net.URLEncoder.encode(AbcStandIn.notification(order), "UTF-8"), "application/x-www-form-urlencoded; charset=UTF-8");
		} else if (gateway.equals("cbc")) {
			return post(order.get("backEndUrl"), encodeForm(CbcStandIn.notification(order)), "application/x-www-form-urlencoded; charset=UTF-8");
		}
		return "paid";
	}

	static void save(String gateway, String orderId, Map<String, String> order) {
		order.put("gateway", gateway);
		ORDERS.put(gateway + ":" + orderId, order);
	}

	static Map<String, String> find(String gateway, String orderId) {
		return orderId == null ? null : ORDERS.get(gateway + ":" + orderId);
	}

	static String now(String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return format.format(new Date());
	}

	public static String post(String url, String body, String type) throws Exception {
		log("POST " + url + "\n  " + body);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", type);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		String answer = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
		log("  -> " + con.getResponseCode() + " " + answer);
		return answer;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		return bytes.toByteArray();
	}
}
