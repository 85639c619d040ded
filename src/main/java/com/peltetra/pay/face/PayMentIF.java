/*
 * Defines a redirect-payment provider: building the bank payment request, checking a returned
 * result against its signature, and gateway and online reconciliation hooks.
 */
package com.peltetra.pay.face;

import com.peltetra.pay.ValidResultVo;

import java.math.BigDecimal;

public interface PayMentIF {

	public String sendPayInfoToGateWay();

	/**
	 * 生成支付请求信息
	 */
	public String sendPayInfoToBank(String v_oid, BigDecimal v_amount, String pmode_id, String callback, String notify);

	/**
	 * 验证支付结果
	 */
	public ValidResultVo validPayResult(String v_oid, String v_pstatus, BigDecimal v_amount, String v_md5str);

	/**
	 * 对账
	 */
	public ValidResultVo validPayResultByNet();

}
