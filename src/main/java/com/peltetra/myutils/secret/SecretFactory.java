/*
 * Dispatches encode and decode requests to one of four SecretIF strategies chosen by SecretType,
 * each backed by a single instance held for the life of the factory. A String message is turned
 * into bytes before it is handed on: with the configured charset, except for MD5, which uses the
 * platform default. A byte message goes straight to the strategy. An unsupported charset name or
 * an exception from a strategy is logged and returned as null, so callers must check the result.
 */
package com.peltetra.myutils.secret;

import com.peltetra.myutils.type.SecretType;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * secretFactory.
 */
@Component
public class SecretFactory {

	Logger log = Logger.getLogger(SecretFactory.class);

	/**
	 * Charset name used to turn String messages into bytes for every type except MD5; it stays
	 * null until setCharset is called.
	 */
	private String charset;

	private MD5Secret md5 = new MD5Secret();

	private Base64Secret base64 = new Base64Secret();

	private HexSecret hex = new HexSecret();
	
	private SHA256Secret sha256 = new SHA256Secret();

	public String getSecretStr(SecretType secretType, String message) {
		SecretIF sif = null;
		switch (secretType) {
		case MD5:
			sif = md5;
			break;
		case Base64:
			sif = base64;
			break;
		case Hex:
			sif = hex;
			break;
		case SHA256:
			sif = sha256;
			break;
		}
		if (sif != null) {
			try {
				// MD5 input uses the platform default charset, so the same non-ASCII text can give
				// different digests on machines with different defaults.
				byte[] bt = secretType == SecretType.MD5 ? message.getBytes() : message.getBytes(charset);
				return sif.getSecretStr(bt);
			} catch (UnsupportedEncodingException e) {
				log.error("解析错误：" + e.getStackTrace());
				return null;
			}
		} else {
			return null;
		}
	}

	public String getSecretStr(SecretType secretType, byte[] message) {
		SecretIF sif = null;
		switch (secretType) {
		case MD5:
			sif = md5;
			break;
		case Base64:
			sif = base64;
			break;
		case Hex:
			sif = hex;
			break;
		case SHA256:
			sif = sha256;
			break;
		}
		if (sif != null) {
			try {
				// No charset conversion happens here, and any exception from the strategy is
				// caught, logged and turned into null.
				return sif.getSecretStr(message);
			} catch (Exception e) {
				log.error("解析错误：" + e.getStackTrace());
				return null;
			}
		} else {
			return null;
		}
	}

	public byte[] getDecodeSecretStr(SecretType secretType, String message) {
		SecretIF sif = null;
		switch (secretType) {
		case MD5:
			sif = md5;
			break;
		case Base64:
			sif = base64;
			break;
		case Hex:
			sif = hex;
			break;
		case SHA256:
			sif = sha256;
			break;
		}
		if (sif != null) {
			// The message becomes bytes with the platform default charset, not the configured one
			// as in getSecretStr.
			return sif.getDecodeSecretStr(message.getBytes());
		} else {
			return null;
		}
	}

	public MD5Secret getMd5() {
		return md5;
	}

	public void setMd5(MD5Secret md5) {
		this.md5 = md5;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

}
