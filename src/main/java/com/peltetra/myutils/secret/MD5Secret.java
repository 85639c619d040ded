/*
 * Uppercase hex MD5 of the bytes, 32 characters; it is one-way, so decoding always returns null.
 */
package com.peltetra.myutils.secret;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * md5加密, 大写.
 */

public class MD5Secret implements SecretIF{

	@Override
	public String getSecretStr(byte[] bt) {
		return DigestUtils.md5Hex(bt).toUpperCase();
	}

	@Override
	public byte[] getDecodeSecretStr(byte[] bt) {
		return null;
	}

}
