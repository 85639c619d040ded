/*
 * Checks redirect pay against the local pay page. The signed URL is accepted and a changed amount
 * is refused. Each callback status maps to its result, and concurrent signing gives the same URL
 * as a single call. @After resets the server's static paid flag so it cannot leak into the next
 * test.
 */
package com.peltetra.pay.jd;

import static com.peltetra.example.PayExample.CALLBACK;
import static com.peltetra.example.PayExample.NOTIFY;
import static com.peltetra.example.PayExample.openPayPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.peltetra.example.PayExample;
import com.peltetra.pay.ValidResultVo;
import com.peltetra.stub.JdGatewayStandIn;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class JdPayByRedirectBankTest {

	private static JdPayByRedirectBank bank;

	@BeforeClass
	public static void wire() throws Exception {
		bank = PayExample.start().getBean(JdPayByRedirectBank.class);
	}

	@After
	public void unpaid() {
		JdGatewayStandIn.setPaid(false);
	}

	@Test
	public void payPageAcceptsTheSignedUrlAndRefusesAChangedAmount() throws Exception {
		String url = bank.sendPayInfoToBank("T1", new BigDecimal("10"), "1025", CALLBACK, NOTIFY);
		assertNotNull(openPayPage(url));
		// BigDecimal 10 is sent as v_amount=10.00, so this replace does change the URL. v_md5info
		// covers the amount, so the page answers 400 and openPayPage gives null.
		assertNull(openPayPage(url.replace("v_amount=10.00", "v_amount=11.00")));
	}

	@Test
	public void callbackIsPaidUnpaidOrBadlySigned() throws Exception {
		JdGatewayStandIn.setPaid(true);
		// Paid makes the server send v_pstatus 20 (200 支付成功) and unpaid sends 30 (500 支付失败); a
		// changed v_md5str gives 500 验证失败.
		assertResult("200", "支付成功", openPayPage(bank.sendPayInfoToBank("T2", new BigDecimal("3.5"), "1025", CALLBACK, NOTIFY)), false);
		JdGatewayStandIn.setPaid(false);
		Map<String, String> back = openPayPage(bank.sendPayInfoToBank("T3", new BigDecimal("3.5"), "1025", CALLBACK, NOTIFY));
		assertResult("500", "支付失败", back, false);
		assertResult("500", "验证失败", back, true);
	}

	@Test
	public void ordersSignedAtOnceAreSignedAsOneAlone() throws Exception {
		String url = bank.sendPayInfoToBank("T4", BigDecimal.ONE, "1025", CALLBACK, NOTIFY);
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String>> urls = new ArrayList<Future<String>>();
		for (int i = 0; i < 400; i++) {
			// 400 tasks on 8 threads with the same input must each equal the single-call URL, so
			// signing can keep no state between calls.
			urls.add(pool.submit(() -> bank.sendPayInfoToBank("T4", BigDecimal.ONE, "1025", CALLBACK, NOTIFY)));
		}
		try {
			for (Future<String> each : urls) {
				assertEquals(url, each.get());
			}
		} finally {
			pool.shutdown();
		}
	}

	private void assertResult(String code, String msg, Map<String, String> back, boolean changeSign) {
		// replace swaps every copy of the first character for x, which never occurs in the
		// uppercase hex sign, so the sign always changes.
		String md5str = changeSign ? back.get("v_md5str").replace(back.get("v_md5str").charAt(0), 'x') : back.get("v_md5str");
		ValidResultVo vo = bank.validPayResult(back.get("v_oid"), back.get("v_pstatus"), new BigDecimal(back.get("v_amount")), md5str);
		assertEquals(code + " " + msg, vo.getResultCode() + " " + vo.getResultMsg());
	}
}
