/*
 * Checks quick pay against the local HTTPS server. The card signed in wire() is the one every sale
 * test sells on. The server keeps signed cards and sold trade ids for the whole JVM, and refuses a
 * repeated id with EES0033, so each test uses its own trade id.
 */
package com.peltetra.pay.jd;

import static org.junit.Assert.assertEquals;

import com.peltetra.example.PayExample;
import com.peltetra.pay.jd.vo.QuickJdPayVo;
import com.peltetra.stub.JdGatewayStandIn;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;

public class QuickJdPayTest {

	private static QuickJdPay quick;

	private static PaySecret paySecret;

	@BeforeClass
	public static void wire() throws Exception {
		ApplicationContext ctx = PayExample.start();
		quick = ctx.getBean(QuickJdPay.class);
		paySecret = ctx.getBean(PaySecret.class);
		assertResult("0000 成功", quick.signBank("CMB", "6225880011223344", "王五", "110101199003070033", "13800138002", "TV1", BigDecimal.ONE));
	}

	@After
	public void unpaid() {
		JdGatewayStandIn.setPaid(false);
	}

	@Test
	public void paidSaleIsQueriedAsSucceeded() {
		JdGatewayStandIn.setPaid(true);
		// Server status 0 becomes 0000 交易成功; in unpaidSaleFails, status 7 becomes code 7 with
		// 交易失败.
		assertResult("0000 交易成功", sell("6225880011223344", "TS1"));
		assertResult("0000 交易成功", quick.queryByNet("TS1"));
	}

	@Test
	public void unpaidSaleFails() {
		assertResult("7 交易失败", sell("6225880011223344", "TS2"));
	}

	@Test
	public void unsignedCardAndUnknownTradeAreRefused() {
		assertResult("EES0043 卡号未签约", sell("6225880099999999", "TS3"));
		assertResult("EES0036 交易不存在", quick.queryByNet("TS-unknown"));
	}

	@Test
	public void aWrongMd5KeyGivesTheBareSignCode() throws Exception {
		String keyFile = paySecret.getQuick_md5_secret_file();
		PayExample.writeKeyFile("target/keys/quick_md5_wrong.des", "notTheGatewaysKey", "peltetra");
		paySecret.setQuick_md5_secret_file("target/keys/quick_md5_wrong.des");
		try {
			// The server checks the sign before looking up the trade, so it answers the bare code
			// EES0007 whatever the id, and the library maps that code to its message.
			assertResult("EES0007 数据签名不正确", quick.queryByNet("TS1"));
		} finally {
			paySecret.setQuick_md5_secret_file(keyFile);
		}
	}

	private static QuickJdPayVo sell(String cardNo, String tradeId) {
		return quick.quickSell("CMB", cardNo, "王五", "110101199003070033", "13800138002", tradeId, new BigDecimal("250"), "", "", "20261215",
				"120000");
	}

	private static void assertResult(String expected, QuickJdPayVo vo) {
		assertEquals(expected, vo.getResultCode() + " " + vo.getResultInfo());
	}
}
