/*
 * Marks the stage of the card-binding flow that a result belongs to: token, verify, confirm.
 */
package com.peltetra.myutils.type;

/**
 * 四要素接口类型.
 */

public enum FourElementsType {
	token("获取token阶段"),
	verify("验证鉴权阶段"),
	confirm("确认提交阶段");
	
	private String value;

	private FourElementsType(String value) {
		this.value = value;
	}
}
