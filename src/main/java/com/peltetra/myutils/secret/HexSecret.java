/*
 * Turns bytes into a hex string and back through commons-codec Hex, creating a new instance on
 * every call.
 */
package com.peltetra.myutils.secret;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * hex加密.
 */

public class HexSecret implements SecretIF{

	@Override
	public String getSecretStr(byte[] bt) {
		Hex hex= new Hex();
		return new String(hex.encode(bt));
	}

	@Override
	public byte[] getDecodeSecretStr(byte[] bt) {
		Hex hex= new Hex();
		try {
			return hex.decode(bt);
		} catch (DecoderException e) {
			// Malformed hex input, such as an odd digit count or a non-hex character, yields null
			// instead of an exception.
			return null;
		}
	}

}
