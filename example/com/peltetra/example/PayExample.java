/*
 * Runs every payment feature once against the local gateway servers and prints each result.
 * start() writes the four DES-encrypted key files, starts JdGatewayStandIn and builds the Spring
 * context from peltetra-pay.xml, in that order and only once. The tests reuse that setup through
 * the same method. main then drives the online-bank redirect pay, the three-step card binding,
 * quick-pay sign, sell and query, and each SecretType codec. It stops the servers in finally, even
 * when a step throws.
 */
package com.peltetra.example;

import com.peltetra.myutils.secret.SecretFactory;
import com.peltetra.myutils.type.SecretType;
import com.peltetra.pay.ValidResultVo;
import com.peltetra.pay.jd.BankBindByJd;
import com.peltetra.pay.jd.JdPayByRedirectBank;
import com.peltetra.pay.jd.QuickJdPay;
import com.peltetra.pay.jd.vo.BankFourElementsVo;
import com.peltetra.pay.jd.vo.QuickJdPayVo;
import com.peltetra.stub.JdGatewayStandIn;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * 示例: 商户应用的一方. 写密钥文件, 启动网关替身 (stubs/), 加载 peltetra-pay.xml, 调用每个功能.
 */
public class PayExample {

	/**
	 * Return address given to the pay page; openPayPage reads the redirect to this address without
	 * following it.
	 */
	public static final String CALLBACK = "http://shop.example/pay/callback";

	public static final String NOTIFY = "http://shop.example/pay/notify";

	/**
	 * Built once by start() and then shared by main and every test class in the JVM; start()'s
	 * synchronized lock guards it.
	 */
	private static ApplicationContext context;

	public static void main(String[] args) throws Exception {
		ApplicationContext ctx = start();
		try {
			JdPayByRedirectBank bank = ctx.getBean(JdPayByRedirectBank.class);
			// The order id carries the current time, so repeated runs send distinct ids;
			// openPayPage turns the returned URL into the gateway's signed callback parameters.
			String url = bank.sendPayInfoToBank("E" + System.currentTimeMillis(), new BigDecimal("10.00"), "1025", CALLBACK, NOTIFY);
			System.out.println("pay url: " + url);
			Map<String, String> back = openPayPage(url);
			// v_amount is parsed back from the text the pay page echoed, e.g. "10.00", so the
			// check signs the amount exactly as it came back.
			ValidResultVo result = bank.validPayResult(back.get("v_oid"), back.get("v_pstatus"), new BigDecimal(back.get("v_amount")),
					back.get("v_md5str"));
			System.out.println("callback " + back + ": " + result.getResultCode() + " / " + result.getResultMsg());

			BankBindByJd bind = ctx.getBean(BankBindByJd.class);
			// One BankFourElementsVo travels through all the binding steps: getToken sets its
			// token, and getSignature adds verfyCode and userCode. Each step overwrites resultCode
			// and resultInfo, so the steps must run in this order.
			BankFourElementsVo card = bind.getToken(NOTIFY);
			System.out.println("token: " + card.getResultCode() + " / " + card.getResultInfo() + ", token " + card.getToken());
			bind.getSignature("张三", "110101199003070011", "6222020200112233445", "ICBC", "13800138000", card);
			System.out.println("verify: " + card.getResultCode() + " / " + card.getResultInfo() + ", verfyCode " + card.getVerfyCode()
					+ ", userCode " + card.getUserCode());
			bind.confirmBankBind("张三", "110101199003070011", "6222020200112233445", "ICBC", "13800138000", card, card.getVerfyCode());
			System.out.println("confirm: " + card.getResultCode() + " / " + card.getResultInfo() + ", userCode " + card.getUserCode());
			// An empty code shows the result for a missing verification code; BankBindByJdTest
			// expects PayContants.BANKBIND_VERIFY_NULL_CODE for a blank one.
			bind.confirmBankBind("张三", "110101199003070011", "6222020200112233445", "ICBC", "13800138000", card, "");
			System.out.println("confirm, blank code: " + card.getResultCode() + " / " + card.getResultInfo());

			QuickJdPay quick = ctx.getBean(QuickJdPay.class);
			String tradeId = "Q" + System.currentTimeMillis();
			// The server refuses a sale on a card that was not signed (EES0043); the sign call
			// uses its own trade id, with suffix V, so it cannot collide with the sale's id.
			print("sign card", quick.signBank("ICBC", "6222020200112233445", "张三", "110101199003070011", "13800138000", tradeId + "V",
					new BigDecimal("1")));
			print("sell", quick.quickSell("ICBC", "6222020200112233445", "张三", "110101199003070011", "13800138000", tradeId,
					new BigDecimal("1000"), "", NOTIFY, "20261215", "120000"));
			print("query " + tradeId, quick.queryByNet(tradeId));
			print("query unknown trade", quick.queryByNet("NO" + tradeId));

			SecretFactory codec = ctx.getBean(SecretFactory.class);
			String text = "peltetra 支付";
			// Types whose codec cannot decode, such as MD5Secret and SHA256Secret, give null here,
			// so only reversible types print the text decoded back.
			for (SecretType type : SecretType.values()) {
				String encoded = codec.getSecretStr(type, text);
				byte[] decoded = codec.getDecodeSecretStr(type, encoded);
				System.out.println(type + ": " + encoded + (decoded == null ? "" : " -> " + new String(decoded, StandardCharsets.UTF_8)));
			}
		} finally {
			JdGatewayStandIn.stop();
		}
	}

	private static void print(String job, QuickJdPayVo vo) {
		System.out.println(job + ": " + vo.getResultCode() + " / " + vo.getResultInfo());
	}

	/** Writes the key files from the plain keys, starts the stand-in and loads the library's Spring XML, once. */
	public static synchronized ApplicationContext start() throws Exception {
		// One-time setup. The key files come first so they exist when PaySecret reads them, then
		// the servers, then the Spring context whose beans call those servers.
		if (context == null) {
			// loadAllProperties merges every classpath resource of this name; the same Properties
			// supply the key file paths, the plain keys and the server settings.
			Properties p = PropertiesLoaderUtils.loadAllProperties("peltetra-pay.properties");
			String defaultKey = p.getProperty("pay.secret.default_key");
			writeKeyFile(p.getProperty("pay.secret.gateway_file"), p.getProperty("key.gateway"), defaultKey);
			writeKeyFile(p.getProperty("pay.secret.four_elements_file"), p.getProperty("key.four_elements"), defaultKey);
			writeKeyFile(p.getProperty("pay.secret.quick_file"), p.getProperty("key.quick"), defaultKey);
			writeKeyFile(p.getProperty("pay.secret.quick_md5_file"), p.getProperty("key.quick_md5"), defaultKey);
			JdGatewayStandIn.start(p);
			context = new ClassPathXmlApplicationContext("peltetra-pay.xml");
		}
		return context;
	}

	/** A key file as PaySecret reads it: the key's text DES-encrypted with the default key. */
	public static void writeKeyFile(String file, String key, String defaultKey) throws Exception {
		Cipher cipher = Cipher.getInstance("DES");
		// The DES key is the first 8 bytes of the default key in the platform charset, padded with
		// zero bytes if shorter; for example, "peltetra" is exactly 8 bytes and is used as is.
		// "DES" alone means ECB with PKCS5 padding in the standard providers.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(defaultKey.getBytes(), 8), "DES"));
		Path path = Paths.get(file).toAbsolutePath();
		// Relative paths resolve against the working directory, e.g. target/keys/...; missing
		// parent folders are created and an existing file is overwritten.
		Files.createDirectories(path.getParent());
		Files.write(path, cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)));
	}

	/** Opens the pay page as the payer's browser would; the callback parameters of its redirect, or null when it refuses. */
	public static Map<String, String> openPayPage(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location of the 302, which carries the signed
		// callback, can be read. Any other status, such as the 400 of a refused page, gives null.
		conn.setInstanceFollowRedirects(false);
		String location = conn.getResponseCode() == 302 ? conn.getHeaderField("Location") : null;
		conn.disconnect();
		// getQuery keeps the percent-encoding; query() decodes each value, such as v_oid.
		return location == null ? null : JdGatewayStandIn.query(new URL(location).getQuery());
	}
}
