/*
 * Selects the SecretIF strategy that SecretFactory uses; each constant carries a private label.
 */
package com.peltetra.myutils.type;

/**
 * 加密类型.
 */

public enum SecretType {
	MD5("md5加密"),
	Base64("base64加密"),
	Hex("hex加密解密"),
	SHA256("sha加密解密");
	
	private String value;

	private SecretType(String value) {
		this.value = value;
	}
}
