/*
 * Translates response codes from the quick-pay gateway into Chinese messages for display. A static
 * table is filled once when the class loads and is only read afterwards. getErrorMsg falls back to
 * a generic "unknown error, contact support" text for codes the table does not hold.
 */
package com.peltetra.pay.jd;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * 响应错误编码 <br>
 *
 */
public class QuickErrorMap {

	/**
	 * Written only during class initialisation and read-only afterwards, so getErrorMsg always
	 * sees the complete table.
	 */
	private static HashMap<String, String> map = new HashMap<String, String>();

	static {
		setErrorMap();
	}

	/**
	 * 获取错误信息
	 * 
	 * @param key
	 * @return
	 */
	public static String getErrorMsg(String key) {
		String reValue = map.get(key);
		// A null key, an unknown code or a blank message all yield the fallback; for example
		// "EES9999" returns the contact-support text.
		if (StringUtils.isBlank(reValue))
			reValue = "未知错误，请联系客服";
		return reValue;
	}

	/**
	 * 设置错误编码
	 */
	private static void setErrorMap() {
		// "0000" and "0001" are the success and in-progress results; the rest are grouped by
		// prefix, as their messages show: EEE for system, EES for request data, EEB for the bank
		// side and EER for the risk check.
		map.put("0000", "成功");
		map.put("0001", "处理中");
		map.put("EEE0001", "系统异常");
		map.put("EEE0002", "网络异常");
		map.put("EEE0003", "银行异常");
		map.put("EEE0004", "数据库异常");
		map.put("EES0001", "报文解析异常");
		map.put("EES0002", "字符集不正确");
		map.put("EES0003", "版本号不正确");
		map.put("EES0004", "商户号不正确");
		map.put("EES0005", "终端号不正确");
		map.put("EES0006", "交易数据不正确");
		map.put("EES0007", "数据签名不正确");
		map.put("EES0008", "权限不正确");
		map.put("EES0009", "密钥不正确");
		map.put("EES0010", "发卡行不正确");
		map.put("EES0011", "卡类型不正确");
		map.put("EES0012", "交易卡号不正确");
		map.put("EES0013", "卡有效期不正确");
		map.put("EES0014", "卡安全码不正确");
		map.put("EES0015", "持卡人姓名不正确");
		map.put("EES0016", "持卡人证件类型不正确");
		map.put("EES0017", "持卡人证件号不正确");
		map.put("EES0018", "持卡人手机号不正确");
		map.put("EES0019", "交易类型不正确");
		map.put("EES0020", "交易号不正确");
		map.put("EES0021", "交易金额不正确");
		map.put("EES0022", "交易币种不正确");
		map.put("EES0023", "交易日期不正确");
		map.put("EES0024", "交易时间不正确");
		map.put("EES0025", "交易通知地址不正确");
		map.put("EES0026", "交易备注不正确");
		map.put("EES0027", "交易验证码不正确");
		map.put("EES0028", "交易卡号网银不受理");
		map.put("EES0029", "交易卡号商户不受理");
		map.put("EES0030", "交易受理银行繁忙");
		map.put("EES0031", "交易受理渠道繁忙");
		map.put("EES0032", "交易重复");
		map.put("EES0033", "交易号重复");
		map.put("EES0034", "交易验证码申请不受理");
		map.put("EES0035", "交易验证码过期");
		map.put("EES0036", "交易不存在");
		map.put("EES0037", "原交易号不正确");
		map.put("EES0038", "原交易不允许此操作");
		map.put("EES0039", "原交易处理中");
		map.put("EES0040", "退款余额不足");
		map.put("EES0041", "查询银行列表错误");
		map.put("EES0042", "找不到相应的银行列表信息");
		map.put("EES0043", "卡号未签约");
		map.put("EES0044", "卡号未做签约申请");
		map.put("EEB0001", "银行交易不支持");
		map.put("EEB0002", "银行签约失败");
		map.put("EEB0003", "银行解约失败");
		map.put("EEB0004", "银行交易失败");
		map.put("EEB0005", "银行签约姓名校验失败");
		map.put("EEB0006", "银行签约手机号校验失败");
		map.put("EEB0007", "银行签约证件号校验失败");
		map.put("EEB0008", "银行签约卡有效期校验失败");
		map.put("EEB0009", "银行签约卡安全码校验失败");
		map.put("EEB0010", "银行不支持的卡类型");
		map.put("EEB0011", "银行不支持的卡号");
		map.put("EEB0012", "银行卡号状态异常");
		map.put("EEB0013", "银行卡号未开通快捷业务");
		map.put("EEB0014", "银行卡号余额不足");
		map.put("EEB0015", "银行单笔金额超限");
		map.put("EEB0016", "银行日交易金额超限");
		map.put("EEB0017", "银行日交易次数超限");
		map.put("EER0001", "风险校验失败");

	}
}
