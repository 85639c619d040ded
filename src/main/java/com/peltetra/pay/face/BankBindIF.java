package com.peltetra.pay.face;

import com.peltetra.pay.jd.vo.BankFourElementsVo;

import org.springframework.stereotype.Component;

/**
 * bankbindIF.
 */
@Component
public interface BankBindIF {
	
	/**
     * 获取token
     * 
     * @param {String} notifyUrl 异步回调地址
     * @return BankFourElementsVo
     */
	public BankFourElementsVo getToken(String notifyUrl);
	

	/**
     * 获取签名随机串
     * 
     * @return BankFourElementsVo
     */
	public BankFourElementsVo getSignature(String realName, String idNumber, String cardPan, String bankCode, String mobile,BankFourElementsVo vo);
	
	/**
     * 确认提交
     * 
     * @return BankFourElementsVo
     */
	public BankFourElementsVo confirmBankBind(String realName, String idNumber, String cardPan, String bankCode, String mobile,BankFourElementsVo vo, String verfyCode);
	

}
