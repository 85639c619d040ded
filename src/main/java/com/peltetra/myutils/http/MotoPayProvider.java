/*
 * Posts a text body over HTTPS and returns the response text, trusting only the certificates in
 * the given JKS file instead of the JVM's default trust store.
 */
package com.peltetra.myutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.springframework.util.StreamUtils;

/**
 * https 请求, 信任 key store 文件中的证书.
 */

public class MotoPayProvider {

	/**
	 * POST 请求参数, 返回响应内容
	 * 
	 * @param charset
	 * @param reqParams
	 * @param keyStoreFile
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public String process(String charset, String reqParams, File keyStoreFile, String url) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			// A null password loads the certificates without the store's integrity check; the file
			// is read again on every call.
			keyStore.load(in, null);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// No key managers are given, so no client certificate is sent.
		ssl.init(null, tmf.getTrustManagers(), null);

		HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
		conn.setSSLSocketFactory(ssl.getSocketFactory());
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/plain;charset=" + charset);
		try (OutputStream out = conn.getOutputStream()) {
			// Body and response both use charset, which must be a name Java knows, or getBytes and
			// forName throw.
			out.write(reqParams.getBytes(charset));
		}
		// getInputStream throws IOException for an error status, so an error page is never
		// returned as text.
		try (InputStream in = conn.getInputStream()) {
			return StreamUtils.copyToString(in, Charset.forName(charset));
		} finally {
			conn.disconnect();
		}
	}
}
