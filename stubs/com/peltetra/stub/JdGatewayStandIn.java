/*
 * STAND-IN for the JD payment gateway's servers, which cannot be reached here; not the gateway.
 * Test code only: it listens on 127.0.0.1 alone, at the ports and paths of the URLs in the settings
 * (peltetra-pay.properties), checks what it is sent with the same plain keys and answers from it,
 * keeping in memory what it issued. Parts: the online-bank pay page and four-element card binding.
 * It answers unpaid; only a test's own call to setPaid(true) makes it answer paid.
 */
package com.peltetra.stub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.springframework.util.StreamUtils;

public class JdGatewayStandIn {

	private static Properties settings;

	private static HttpServer http;

	private static volatile boolean paid;

	/** Four-element binding: each token issued, with the verfyCode and userCode issued with it. */
	private static final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();

	/** Starts the stand-in once; later calls find it running. */
	public static synchronized void start(Properties props) throws IOException {
		if (http != null) {
			return;
		}
		settings = props;
		URL payUrl = new URL(props.getProperty("jd.bank.pay_url"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", payUrl.getPort()), 0);
		http.createContext(payUrl.getPath(), JdGatewayStandIn::payPage);
		http.createContext(new URL(props.getProperty("jd.bind.token_url")).getPath(), exchange -> bind(exchange, "token"));
		http.createContext(new URL(props.getProperty("jd.bind.verify_url")).getPath(), exchange -> bind(exchange, "verify"));
		http.createContext(new URL(props.getProperty("jd.bind.confirm_url")).getPath(), exchange -> bind(exchange, "confirm"));
		http.start();
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
	}

	/** For a test's own call only: whether the payer pays. */
	public static void setPaid(boolean paidNow) {
		paid = paidNow;
	}

	/** Pay page: checks v_mid and v_md5info, then redirects to v_url with the signed result. */
	private static void payPage(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String key = settings.getProperty("key.gateway");
		String md5info = md5(q.get("v_amount") + q.get("v_moneytype") + q.get("v_oid") + q.get("v_mid") + q.get("v_url") + key);
		if (!settings.getProperty("pay.gateway_no").equals(q.get("v_mid")) || !md5info.equals(q.get("v_md5info"))) {
			respond(exchange, 400, "text/plain", "refused: v_mid or v_md5info");
			return;
		}
		String status = paid ? "20" : "30";
		String md5str = md5(q.get("v_oid") + status + q.get("v_amount") + q.get("v_moneytype") + key);
		exchange.getResponseHeaders().add("Location", q.get("v_url") + "?v_oid=" + URLEncoder.encode(q.get("v_oid"), "UTF-8")
				+ "&v_pstatus=" + status + "&v_amount=" + q.get("v_amount") + "&v_md5str=" + md5str);
		respond(exchange, 302, "text/plain", "");
	}

	/** Four-element binding: checks checkSign and the merchant, then token, verify or confirm. */
	private static void bind(HttpExchange exchange, String step) throws IOException {
		JSONObject req = JSONObject.parseObject(URLDecoder.decode(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8), "UTF-8"));
		String data = req.getString("data");
		JSONObject answer = new JSONObject();
		String checkSign = hex("SHA-256", req.getString("version") + req.getString("charset") + data + settings.getProperty("key.four_elements"));
		if (!checkSign.equals(req.getString("checkSign"))) {
			refuse(exchange, "1001", "签名错误");
			return;
		}
		JSONObject in = JSONObject.parseObject(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
		String[] issued = in.getString("token") == null ? null : tokens.get(in.getString("token"));
		if (step.equals("token")) {
			if (!settings.getProperty("pay.four_elements_no").equals(in.getString("merchantCode"))) {
				refuse(exchange, "1002", "商户号错误");
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, new String[2]);
			answer.put("token", token);
		} else if (issued == null) {
			refuse(exchange, "1003", "token无效");
			return;
		} else if (step.equals("verify")) {
			issued[0] = String.valueOf(ThreadLocalRandom.current().nextInt(100000, 1000000));
			issued[1] = "U" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			answer.put("verfyCode", issued[0]);
			answer.put("userCode", issued[1]);
		} else if (issued[0] == null || !issued[0].equals(in.getString("verfyCode"))) {
			refuse(exchange, "1004", "验证码错误");
			return;
		} else {
			answer.put("userCode", issued[1]);
		}
		answer.put("resultCode", "0000");
		answer.put("resultInfo", "成功");
		JSONObject out = new JSONObject();
		out.put("data", Base64.getEncoder().encodeToString(answer.toJSONString().getBytes(StandardCharsets.UTF_8)));
		respond(exchange, 200, "application/json", out.toJSONString());
	}

	private static void refuse(HttpExchange exchange, String code, String info) throws IOException {
		JSONObject out = new JSONObject();
		out.put("resultCode", code);
		out.put("resultInfo", info);
		respond(exchange, 200, "application/json", out.toJSONString());
	}

	/** The parameters of a URL query, decoded. */
	public static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return params;
	}

	private static void respond(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", type + ";charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String md5(String text) {
		return hex("MD5", text).toUpperCase();
	}

	private static String hex(String algorithm, String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
