/*
 * Holds the paths of four DES-encrypted secret files and turns their contents into the keys used
 * to sign and encrypt payment messages. Every public method first decrypts one secret file with
 * the instance DES key, which is built from the constructor's defaultKey. It then either appends
 * the plain secret to the caller's string and hashes the result through SecretFactory (SHA256 or
 * MD5), or, for the quick-pay file, Base64-decodes the secret into key bytes and DES-encrypts or
 * decrypts a message with them. The file paths must be set through the setters, and deskey and
 * cipher must be initialised, before any public method is called.
 */
package com.peltetra.pay.jd;

import com.peltetra.myutils.secret.SecretFactory;
import com.peltetra.myutils.type.SecretType;
import com.peltetra.pay.config.PayConfig;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 获取密钥字符串
 */
@Component
public class PaySecret {

    private Logger log = Logger.getLogger(PaySecret.class);

    // 网关密钥文件
    private String gateway_secret_file;
    // 4 要素密钥文件
    private String four_elements_secret_file;
    // 快捷密钥文件
    private String quick_secret_file;
    // 快捷 md5 密钥文件
    private String quick_md5_secret_file;

    /**
     * Key that decrypts the secret files; set only by the public constructor from the first 8
     * bytes of defaultKey.
     */
    private Key deskey;

    /**
     * Shared cipher reused by decryptor(String); init and doFinal change its state, which is why
     * that method is synchronized.
     */
    private Cipher cipher;

    /**
     * Plain bytes of the last decrypted secret file, written only inside the synchronized
     * decryptor(String).
     */
    private byte[] cipherByte;

    @Autowired
    public SecretFactory secretFactory;

    @Autowired
    public PayConfig payConfig;

    /**
     * 私有构造<br>
     *
     */
    private PaySecret() {
    };

    /**
     * 构造方法<br>
     *
     * @param defaultKey
     * @throws Exception
     */
    public PaySecret(String defaultKey) throws Exception {
        // 取得密钥串
        this.deskey = getKey(defaultKey.getBytes());
        // 实例化DES加密/解密密码
        this.cipher = Cipher.getInstance("DES");
    }

    /**
     * 获取密钥
     *
     * @param sourceBytes
     * @return
     * @throws Exception
     */
    private Key getKey(byte[] sourceBytes) throws Exception {
        // 将原始字节串转换为DES密钥
        byte[] keyBytes = new byte[8];
        // Copies at most 8 bytes: a shorter source leaves the remaining bytes zero and a longer
        // one is cut, so "abc" gives a, b, c followed by five zero bytes.
        for (int i = 0; i < sourceBytes.length && i < keyBytes.length; i++) {
            keyBytes[i] = sourceBytes[i];
        }
        // 生成密钥
        return new SecretKeySpec(keyBytes, "DES");
    }

    /**
     * 解密密钥文件内容<br>
     *
     * @param filePath
     *            密钥文件地址
     * @return 解密后的字符串，失败时返回 null
     */
    private synchronized String decryptor(String filePath) {
        try {
            // init resets the shared cipher before each file, so no state from an earlier call
            // carries over.
            cipher.init(Cipher.DECRYPT_MODE, this.deskey);
            // The whole file is decrypted in one step; a length or padding that DES rejects raises
            // IllegalBlockSizeException or BadPaddingException, which ends in a null result.
            cipherByte = cipher.doFinal(readBuff(filePath));
            // The plain bytes are read back with the configured charset, the same one encrypt uses
            // for messages.
            String des = new String(cipherByte, payConfig.getCharset());
            log.info("des: secret file decrypted");
            return des;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Any key, block, padding or charset failure ends here, so callers get null instead of an
        // exception.
        return null;
    }

    /**
     * 解密字符串
     *
     * @param message
     * @param key
     * @param secretFile
     * @return 返回解密后字符
     * @throws Exception
     */
    private String decryptor(String message, String key, String secretFile)
            throws Exception {
        // The decrypted secret text's bytes are used directly as key material, so only their first
        // 8 bytes matter.
        return decryptor(message, key, decryptor(secretFile).getBytes());
    }

    /**
     * 解密字符串<br>
     *
     * @param message
     * @param key
     * @param keyBytes
     * @return
     * @throws Exception
     */
    private String decryptor(String message, String key, byte[] keyBytes)
            throws Exception {
        Key secretKey = getKey(keyBytes);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        // The incoming message is Base64 text and is decoded to raw cipher bytes before DES
        // decryption.
        byte[] textBytes = secretFactory.getDecodeSecretStr(SecretType.Base64, message);
        byte[] bytes = cipher.doFinal(textBytes);
        return new String(bytes, payConfig.getCharset());
    }

    /**
     * 加密字符串<br>
     *
     * @param message
     * @param key
     * @param secretFile
     * @return
     * @throws Exception
     */
    private byte[] encrypt(String message, String key, String secretFile)
            throws Exception {
        return encrypt(message, key, decryptor(secretFile).getBytes());
    }

    /**
     * 加密字符串<br>
     * 
     * @param message
     * @param key
     * @param keyBytes
     * @return
     * @throws Exception
     */
    private byte[] encrypt(String message, String key, byte[] keyBytes)
            throws Exception {
        Key secretKey = getKey(keyBytes);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // The message is encoded with the configured charset before encryption, and the raw cipher
        // bytes are returned for the caller to Base64-encode.
        return cipher.doFinal(message.getBytes(payConfig.getCharset()));
    }

    /**
     * 读取字节资源，返回byte[]<br>
     *
     * @param filePath
     *            文件地址及文件名
     * @return byte[]
     */
    private byte[] readBuff(String filePath) {
        byte[] reValue = null;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(filePath)));
            // The buffer is sized from available() and filled by a single read; a missing or
            // unreadable file makes the method return null.
            reValue = new byte[in.available()];
            in.read(reValue);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reValue;
    }

    /**
     * 获取 4 要素 SHA256 密串
     *
     * @param version
     * @param charset
     * @param dataStr
     * @return
     */
    public String getBankSignature(String version, String charset,
            String dataStr) {
        // The hash input is version, charset and data concatenated in that order, followed by the
        // plain four-elements secret.
        return this.secretFactory.getSecretStr(SecretType.SHA256, version
                + charset + dataStr + decryptor(this.getFour_elements_secret_file()));
    }

    /**
     * 获取网关类支持 MD5 密串
     * 
     * @param md5Str
     * @return
     */
    public String getPayMd5Info(String md5Str) {
        // MD5 over the caller's string with the gateway secret appended; only the digest is
        // returned.
        return this.secretFactory.getSecretStr(SecretType.MD5, md5Str + decryptor(this.getGateway_secret_file()));
    }

    /**
     * 获取快捷类支持 MD5 密串
     *
     * @param md5Str
     * @return
     */
    public String getQuickPayMd5Info(String md5Str) {
        return this.secretFactory.getSecretStr(SecretType.MD5, md5Str + decryptor(this.getQuick_md5_secret_file()));
    }

    /**
     * 快捷支付加密数据
     * 
     * @param data
     * @return
     * @throws Exception
     */
    public String getQuickRequestEncrypt(String data) throws Exception {
        // The quick secret file holds Base64 text; decoding it gives the DES key bytes, of which
        // getKey uses the first 8.
        byte[] bt = this.secretFactory.getDecodeSecretStr(SecretType.Base64, decryptor(this.getQuick_secret_file()));
        // The encrypted bytes are Base64-encoded so the result is text that the request XML can
        // carry.
        return this.secretFactory.getSecretStr(SecretType.Base64,
                this.encrypt(data, decryptor(this.getQuick_secret_file()), bt));
    }

    /**
     * 快捷支付返回数据解密
     * 
     * @param message
     * @return
     * @throws Exception
     */
    public String getQuickResponseDescode(String message) throws Exception {
        byte[] bt = this.secretFactory.getDecodeSecretStr(SecretType.Base64, decryptor(this.getQuick_secret_file()));
        // Mirrors getQuickRequestEncrypt: it uses the same Base64-decoded key bytes, and the
        // message is Base64-decoded before DES decryption.
        return this.decryptor(message, this.decryptor(this.getQuick_secret_file()), bt);
    }

    /**
     * 快捷支付检验返回签名信息
     * 
     * @param message
     * @param sign
     * @return
     */
    public boolean verifyQuickResponse(String message, String sign) {
        // Recomputes MD5 over the message plus the quick MD5 secret and compares
        // case-insensitively, so an upper- or lower-case hex signature both match.
        return sign.equalsIgnoreCase(this.secretFactory.getSecretStr(SecretType.MD5,
                message + decryptor(this.getQuick_md5_secret_file())));
    }

    public String getGateway_secret_file() {
        return gateway_secret_file;
    }

    public void setGateway_secret_file(String gateway_secret_file) {
        this.gateway_secret_file = gateway_secret_file;
    }

    public String getFour_elements_secret_file() {
        return four_elements_secret_file;
    }

    public void setFour_elements_secret_file(String four_elements_secret_file) {
        this.four_elements_secret_file = four_elements_secret_file;
    }

    public String getQuick_secret_file() {
        return quick_secret_file;
    }

    public void setQuick_secret_file(String quick_secret_file) {
        this.quick_secret_file = quick_secret_file;
    }

    public String getQuick_md5_secret_file() {
        return quick_md5_secret_file;
    }

    public void setQuick_md5_secret_file(String quick_md5_secret_file) {
        this.quick_md5_secret_file = quick_md5_secret_file;
    }
}
