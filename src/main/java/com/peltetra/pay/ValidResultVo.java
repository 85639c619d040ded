/*
 * Outcome of checking a redirect-pay callback: a flag plus a code and message that the tests read
 * as pairs, such as 200 支付成功, 500 支付失败, or 500 验证失败 for a bad signature.
 */
package com.peltetra.pay;

/**
 * 支付结果验证.
 */

public class ValidResultVo {

	private boolean result;

	private String resultCode;

	private String resultMsg;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

}
