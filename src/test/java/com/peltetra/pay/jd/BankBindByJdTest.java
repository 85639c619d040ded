/*
 * Runs card binding against the local gateway with the shared beans from PayExample.start(): a
 * full bind, a wrong code, a wrong account, a wrong key file and an unreachable server. Tests that
 * change the singleton BankBindByJd or PaySecret restore the old value in finally, because every
 * other test uses the same beans.
 */
package com.peltetra.pay.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.peltetra.example.PayExample;
import com.peltetra.pay.jd.vo.BankFourElementsVo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class BankBindByJdTest {

	private static BankBindByJd bind;

	private static PaySecret paySecret;

	@BeforeClass
	public static void wire() throws Exception {
		ApplicationContext ctx = PayExample.start();
		bind = ctx.getBean(BankBindByJd.class);
		paySecret = ctx.getBean(PaySecret.class);
	}

	@Test
	public void bindingEndsWithTheUserCode() {
		// A null notify URL is accepted for the token step.
		BankFourElementsVo vo = bind.getToken(null);
		assertNotNull(vo.getToken());
		bind.getSignature("李四", "110101199003070022", "6222020200112233446", "CCB", "13800138001", vo);
		assertNotNull(vo.getVerfyCode());
		String userCode = vo.getUserCode();
		bind.confirmBankBind("李四", "110101199003070022", "6222020200112233446", "CCB", "13800138001", vo, vo.getVerfyCode());
		assertEquals("0000", vo.getResultCode());
		assertEquals(userCode, vo.getUserCode());
		// A whitespace-only code, like the empty one in PayExample, gives the PayContants
		// null-code result.
		bind.confirmBankBind("李四", "110101199003070022", "6222020200112233446", "CCB", "13800138001", vo, " ");
		assertEquals(PayContants.BANKBIND_VERIFY_NULL_CODE + PayContants.BANKBIND_VERIFY_NULL_MSG, vo.getResultCode() + vo.getResultInfo());
	}

	@Test
	public void theGatewayGetsTheAccountAndTheCodeThatTheCallerGives() {
		BankFourElementsVo vo = bind.getToken(null);
		bind.getSignature("李四", "110101199003070022", "6222020200112233446", "CCB", "13800138001", vo);
		// The server issues codes from 100000 to 999999, so 000000 can never match and always
		// gives 1004.
		bind.confirmBankBind("李四", "110101199003070022", "6222020200112233446", "CCB", "13800138001", vo, "000000");
		assertEquals("1004 验证码错误", vo.getResultCode() + " " + vo.getResultInfo());
		String accountId = bind.getAccountId();
		// The server compares accountId with jd.bind.account_id, so any other value is refused at
		// the token step with 1005.
		bind.setAccountId("notOurs");
		try {
			vo = bind.getToken(null);
			assertEquals("1005 账户错误", vo.getResultCode() + " " + vo.getResultInfo());
		} finally {
			bind.setAccountId(accountId);
		}
	}

	@Test
	public void aWrongKeyIsRefusedAndNothingMoreIsSent() throws Exception {
		String keyFile = paySecret.getFour_elements_secret_file();
		// The test relies on "peltetra" matching the default key PaySecret decrypts with, and on
		// PaySecret reading the file named at call time. The file then yields a key text that
		// fails the server's checkSign comparison (1001).
		PayExample.writeKeyFile("target/keys/four_elements_wrong.des", "notTheGatewaysKey", "peltetra");
		paySecret.setFour_elements_secret_file("target/keys/four_elements_wrong.des");
		try {
			BankFourElementsVo vo = bind.getToken(null);
			bind.getSignature("李四", "110101199003070022", "6222020200112233446", "CCB", "13800138001", vo);
			assertEquals("1001 签名错误", vo.getResultCode() + " " + vo.getResultInfo());
			assertNull(vo.getVerfyCode());
		} finally {
			paySecret.setFour_elements_secret_file(keyFile);
		}
	}

	@Test
	public void noServerIsANetworkError() {
		String url = bind.getToken_url();
		// Port 1 on the loopback address has no listener, so the connection fails and the
		// NET_ERROR pair is reported.
		bind.setToken_url("http://127.0.0.1:1/bind/token");
		try {
			BankFourElementsVo vo = bind.getToken(null);
			assertEquals(PayContants.NET_ERROR_CODE + PayContants.NET_ERROR_MSG, vo.getResultCode() + vo.getResultInfo());
		} finally {
			bind.setToken_url(url);
		}
	}
}
