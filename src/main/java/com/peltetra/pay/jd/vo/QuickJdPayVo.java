/*
 * Result of a quick-pay or binding call, as a gateway code and its text.
 */
package com.peltetra.pay.jd.vo;

/**
 * 快捷支付结果.
 */

public class QuickJdPayVo {

	private String resultCode;

	private String resultInfo;

	/**
	 * 成功编码 0000
	 */
	public boolean isOk() {
		// The literal comes first, so a null code gives false instead of throwing; codes such as 7
		// or EES0043 are not ok.
		return "0000".equals(resultCode);
	}

	public String getResultCode() {
		return resultCode;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultInfo() {
		return resultInfo;
	}

	public void setResultInfo(String resultInfo) {
		this.resultInfo = resultInfo;
	}

}
