/*
 * Builds the pay URL for the bank gateway and checks the signed payment result that comes back.
 * Both directions sign concatenated fields with paySecret.getPayMd5Info. The amount is fixed to
 * two decimals so that signer and verifier see the same text. The gateway and reconciliation hooks
 * return null.
 */
package com.peltetra.pay.jd;

import com.peltetra.pay.ValidResultVo;
import com.peltetra.pay.config.PayConfig;
import com.peltetra.pay.face.PayMentIF;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * jdPayByRedirectBank.
 */
@Component
public class JdPayByRedirectBank implements PayMentIF {

	private Logger log = Logger.getLogger(JdPayByRedirectBank.class);

	public String pay_url;

	@Autowired
	public PayConfig payConfig;

	@Autowired
	public PaySecret paySecret;

	@Override
	public String sendPayInfoToGateWay() {
		return null;
	}

	@Override
	public String sendPayInfoToBank(String v_oid, BigDecimal v_amount, String pmode_id, String callback, String notify) {
		// Rounded half-up to two places: 10.005 becomes "10.01" and 7 becomes "7.00"; the same
		// string is both signed and sent.
		String v_money = v_amount.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		// Signed text is amount, money type, order id, merchant number and callback joined with no
		// separators, with the callback not URL-encoded; any change in order changes the
		// signature.
		String md5info = paySecret.getPayMd5Info(v_money + payConfig.getMoney_type() + v_oid + payConfig.getGateway_no() + callback);
		StringBuffer param = new StringBuffer();
		param.append("?v_mid=").append(payConfig.getGateway_no());
		param.append("&v_oid=").append(v_oid);
		param.append("&v_amount=").append(v_money);
		param.append("&v_moneytype=").append(payConfig.getMoney_type());
		// callback and notify are URL-encoded for the query string, while v_oid and pmode_id are
		// appended as given.
		param.append("&v_url=").append(encodeUrl(callback, payConfig.getCharset()));
		param.append("&pmode_id=").append(pmode_id);
		param.append("&v_md5info=").append(md5info);
		param.append("&remark2=").append(encodeUrl(notify, payConfig.getCharset()));
		param.append("&encoding=").append(payConfig.getCharset());
		// pay_url must not carry a query string of its own, because the parameters begin with ?.
		return pay_url + param.toString();
	}

	@Override
	public ValidResultVo validPayResult(String v_oid, String v_pstatus, BigDecimal v_amount, String v_md5str) {
		String v_money = v_amount.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		// Result signing joins order id, status, amount and money type, a different field order
		// from the request.
		String md5info = paySecret.getPayMd5Info(v_oid + v_pstatus + v_money + payConfig.getMoney_type());
		ValidResultVo vo = new ValidResultVo();
		// A blank received signature or a null computed one fails; MessageDigest.isEqual compares
		// the full byte arrays and does not stop at the first difference.
		if (StringUtils.isNotBlank(v_md5str) && md5info != null
				&& MessageDigest.isEqual(v_md5str.getBytes(StandardCharsets.UTF_8), md5info.getBytes(StandardCharsets.UTF_8))) {
			// Only status "20" counts as paid; any other status with a valid signature is a failed
			// payment, told apart from a signature mismatch by its message.
			if (v_pstatus.equals("20")) {
				vo.setResult(true);
				vo.setResultCode("200");
				vo.setResultMsg("支付成功");
			} else {
				vo.setResult(false);
				vo.setResultCode("500");
				vo.setResultMsg("支付失败");
			}
		} else {
			vo.setResult(false);
			vo.setResultCode("500");
			vo.setResultMsg("验证失败");
		}
		return vo;
	}

	@Override
	public ValidResultVo validPayResultByNet() {
		return null;
	}

	private String encodeUrl(String param, String charset) {
		try {
			return URLEncoder.encode(param, charset);
		} catch (UnsupportedEncodingException e) {
			log.error(e.getStackTrace());
			return null;
		}
	}

	public String getPay_url() {
		return pay_url;
	}

	public void setPay_url(String pay_url) {
		this.pay_url = pay_url;
	}

}
