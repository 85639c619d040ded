package com.peltetra.myutils.secret;

/**
 * secretIF.
 */

public interface SecretIF {
	/**
	 * 加密
	 * 
	 * @param bt
	 * @return
	 */
	public String getSecretStr(byte[] bt);

	/**
	 * 解密
	 * 
	 * @param bt
	 * @return
	 */
	public byte[] getDecodeSecretStr(byte[] bt);
}
