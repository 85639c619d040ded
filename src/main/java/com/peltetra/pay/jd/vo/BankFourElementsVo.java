/*
 * One card binding carried across its steps: getToken sets token, getSignature adds verfyCode and
 * userCode, and confirmBankBind keeps userCode. Each step overwrites the inherited resultCode and
 * resultInfo, e.g. 1001 签名错误 when the key is wrong.
 */
package com.peltetra.pay.jd.vo;

import com.peltetra.myutils.type.FourElementsType;

/**
 * 四要素绑卡结果, 结果编码与信息同快捷支付结果.
 */

public class BankFourElementsVo extends QuickJdPayVo {

	private FourElementsType elementsType;

	private String token;

	private String verfyCode;

	private String userCode;

	public FourElementsType getElementsType() {
		return elementsType;
	}

	public void setElementsType(FourElementsType elementsType) {
		this.elementsType = elementsType;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getVerfyCode() {
		return verfyCode;
	}

	public void setVerfyCode(String verfyCode) {
		this.verfyCode = verfyCode;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

}
