/*
 * Holds the result codes and messages set on failures in the card-binding flow, plus single-letter
 * codes for card and quick-pay request types.
 */
package com.peltetra.pay.jd;

/**
 * payContants.
 */

public class PayContants {

	public static String NET_ERROR_CODE = "N_BIZ_0001";

	public static String NET_ERROR_MSG = "网络解析错误";

	public static String RESPONSE_DECODE_ERROR_CODE = "R_D_BIZ_0001";

	public static String RESPONSE_DECODE_ERROR_MSG = "解码错误";

	public static String BANKBIND_VERIFY_NULL_CODE = "B_V_NULL_0001";

	public static String BANKBIND_VERIFY_NULL_MSG = "验证码为空";
	
	public static String JD_QUICK_TYPE_SIGN = "V";
	
	public static String JD_QUICK_TYPE_SELL = "S";
	
	public static String JD_QUICK_TYPE_QUERY = "Q";
	
	public static String JD_QUICK_TYPE_RETURN = "R";
	
	public static String CARD_IDTYPE = "I";
	
	/**
	 * Sent as cardType in both the verify and the confirm requests.
	 */
	public static String CARD_TYPE = "D";
	
}
