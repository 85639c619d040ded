/*
 * Checks SecretFactory from the shared context. Base64 and Hex must round-trip UTF-8 text and
 * match fixed encodings. The digests must match fixed values, with MD5 in uppercase and SHA-256 in
 * lowercase.
 */
package com.peltetra.myutils.secret;

import static org.junit.Assert.assertEquals;

import com.peltetra.example.PayExample;
import com.peltetra.myutils.type.SecretType;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecretFactoryTest {

	private static SecretFactory factory;

	@BeforeClass
	public static void wire() throws Exception {
		factory = PayExample.start().getBean(SecretFactory.class);
	}

	@Test
	public void base64AndHexRoundTrip() {
		// Non-ASCII text and the characters +, / and = check that encoding works on UTF-8 bytes
		// and that decoding returns them unchanged.
		String text = "京东 pay+/=";
		for (SecretType type : new SecretType[] { SecretType.Base64, SecretType.Hex }) {
			String encoded = factory.getSecretStr(type, text);
			assertEquals(text, new String(factory.getDecodeSecretStr(type, encoded), StandardCharsets.UTF_8));
		}
		assertEquals("5paw", factory.getSecretStr(SecretType.Base64, "新"));
		assertEquals("e696b0", factory.getSecretStr(SecretType.Hex, "新"));
	}

	@Test
	public void md5AndSha256Digests() {
		assertEquals("90DAD17FCFF9DC007EECF3757E79146E", factory.getSecretStr(SecretType.MD5, "abc"));
		assertEquals("ba7636373b41d9e2f21ad155e806639ad2ece9a3b7841b1c721466f4d865d212", factory.getSecretStr(SecretType.SHA256, "abc"));
	}
}
