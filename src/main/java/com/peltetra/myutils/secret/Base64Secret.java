/*
 * Base64-encodes bytes into a string and decodes Base64 bytes back, creating a new commons-codec
 * Base64 instance on every call.
 */
package com.peltetra.myutils.secret;

import org.apache.commons.codec.binary.Base64;

/**
 * base64secret.
 */

public class Base64Secret implements SecretIF{

	@Override
	public String getSecretStr(byte[] bt) {
		Base64 base64 = new Base64();
		return new String(base64.encode(bt));
	}

	@Override
	public byte[] getDecodeSecretStr(byte[] bt) {
		Base64 base64 = new Base64();
		return base64.decode(bt);
	}

}
