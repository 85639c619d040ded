/*
 * STAND-IN for the JD payment gateway's servers, which cannot be reached here; not the gateway.
 * Test code only: it listens on 127.0.0.1 alone, at the ports and paths of the URLs in the settings
 * (peltetra-pay.properties), checks what it is sent with the same plain keys and answers from it,
 * keeping in memory what it issued. Parts: the online-bank pay page, four-element card binding and,
 * over HTTPS with the certificate in stubs/standin.p12, quick pay.
 * It answers unpaid; only a test's own call to setPaid(true) makes it answer paid.
 */
package com.peltetra.stub;

import com.alibaba.fastjson.JSONObject;
import com.peltetra.pay.jd.xml.XmlMsg;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.util.StreamUtils;

public class JdGatewayStandIn {

	private static Properties settings;

	private static HttpServer http;

	private static HttpsServer https;

	private static volatile boolean paid;

	/** Four-element binding: each token issued, with the verfyCode and userCode issued with it. */
	private static final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();

	/** Quick pay: the signed card numbers, and each trade sold with its status. */
	private static final Set<String> signedCards = ConcurrentHashMap.newKeySet();

	private static final Map<String, String> trades = new ConcurrentHashMap<String, String>();

	/** Starts the stand-in once; later calls find it running. */
	public static synchronized void start(Properties props) throws Exception {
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

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = props.getProperty("standin.key_store_password").toCharArray();
		try (InputStream in = new FileInputStream(props.getProperty("standin.key_store"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		URL quickUrl = new URL(props.getProperty("jd.quick.pay_url"));
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", quickUrl.getPort()), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext(quickUrl.getPath(), JdGatewayStandIn::quickPay);
		https.start();
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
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

	/** Four-element binding: checks checkSign, then the merchant and account (token), the token (verify) or the token and code (confirm). */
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
			if (!settings.getProperty("jd.bind.account_id").equals(in.getString("accountId"))) {
				refuse(exchange, "1005", "账户错误");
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

	/**
	 * Quick pay: checks the merchant and the sign, decrypts data; V signs the card, S sells on a signed
	 * card under a new trade id, Q answers a trade's status. Answers signed and encrypted, or a bare code.
	 */
	private static void quickPay(HttpExchange exchange) throws IOException {
		String md5Key = settings.getProperty("key.quick_md5");
		Map<String, String> req;
		Map<String, String> trade;
		try {
			String body = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8).trim();
			req = XmlMsg.parse(new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8));
			if (!settings.getProperty("pay.quick_no").equals(req.get("chinabank.merchant"))) {
				respond(exchange, 200, "text/plain", "EES0004");
				return;
			}
			String sign = md5(req.get("chinabank.version") + req.get("chinabank.merchant") + req.get("chinabank.terminal")
					+ req.get("chinabank.data") + md5Key);
			if (!sign.equalsIgnoreCase(req.get("chinabank.sign"))) {
				respond(exchange, 200, "text/plain", "EES0007");
				return;
			}
			trade = XmlMsg.parse(des(Cipher.DECRYPT_MODE, req.get("chinabank.data")));
		} catch (Exception e) {
			respond(exchange, 200, "text/plain", "EES0001");
			return;
		}
		String type = trade.get("data.trade.type");
		String id = trade.get("data.trade.id");
		String card = trade.get("data.card.no");
		String status = "";
		String code = "0000";
		String desc = "成功";
		if (type.equals("V")) {
			signedCards.add(card);
		} else if (type.equals("S") && !signedCards.contains(card)) {
			code = "EES0043";
			desc = "卡号未签约";
		} else if (type.equals("S") && trades.containsKey(id)) {
			code = "EES0033";
			desc = "交易号重复";
		} else if (type.equals("S")) {
			status = paid ? "0" : "7";
			trades.put(id, status);
		} else if (type.equals("Q") && trades.containsKey(id)) {
			status = trades.get(id);
		} else {
			code = type.equals("Q") ? "EES0036" : "EES0019";
			desc = type.equals("Q") ? "交易不存在" : "交易类型不正确";
		}
		String data = des(Cipher.ENCRYPT_MODE, "<data><trade><type>" + type + "</type><id>" + id + "</id><status>" + status
				+ "</status></trade><return><code>" + code + "</code><desc>" + desc + "</desc></return></data>");
		String head = "<version>" + req.get("chinabank.version") + "</version><merchant>" + req.get("chinabank.merchant")
				+ "</merchant><terminal>" + req.get("chinabank.terminal") + "</terminal>";
		String sign = md5(req.get("chinabank.version") + req.get("chinabank.merchant") + req.get("chinabank.terminal") + data + md5Key);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><chinabank>" + head + "<data>" + data + "</data><sign>" + sign
				+ "</sign></chinabank>";
		respond(exchange, 200, "text/plain", "resp=" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** DES with the quick key: encrypts text to Base64, or decrypts Base64 to text. */
	private static String des(int mode, String text) {
		try {
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(settings.getProperty("key.quick")), "DES"));
			if (mode == Cipher.ENCRYPT_MODE) {
				return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			}
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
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
		return new DigestUtils(algorithm).digestAsHex(text);
	}
}
