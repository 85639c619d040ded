/*
 * Lowercase hex SHA-256 of the bytes, 64 characters; it is one-way, so decoding always returns
 * null.
 */
package com.peltetra.myutils.secret;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * sha256加密.
 */

public class SHA256Secret implements SecretIF{

	@Override
	public String getSecretStr(byte[] bt) {
		return DigestUtils.sha256Hex(bt);
	}

	@Override
	public byte[] getDecodeSecretStr(byte[] bt) {
		return null;
	}

}
