/*
 * Runs a three-step bank-card verification against a remote service: getToken, then getSignature
 * with the card holder's details, then confirmBankBind with a verification code. One
 * BankFourElementsVo travels through all three calls and carries the token, the current stage and
 * the latest result code and message. Every request goes through generatorAndPost, which
 * Base64-encodes the JSON payload, signs it, URL-encodes a wrapping envelope and posts it. The
 * reply is URL-decoded, and its data field is Base64-decoded and parsed. Network and decode
 * failures are written into the vo's result fields, and the helper returns null.
 */
package com.peltetra.pay.jd;

import com.alibaba.fastjson.JSONObject;
import com.peltetra.myutils.secret.SecretFactory;
import com.peltetra.myutils.type.FourElementsType;
import com.peltetra.myutils.type.SecretType;
import com.peltetra.pay.config.PayConfig;
import com.peltetra.pay.face.BankBindIF;
import com.peltetra.pay.jd.vo.BankFourElementsVo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * bindBank4MB.
 */
@Component
public class BankBindByJd implements BankBindIF {

	Logger log = Logger.getLogger(BankBindByJd.class);

	/**
	 * Endpoint for the token stage; token_url, verify_url and confirm_url are each posted to by
	 * exactly one stage.
	 */
	public String token_url;

	public String verify_url;

	public String confirm_url;

	public String query_url;

	/**
	 * Sent unchanged in the token request.
	 */
	public String accountId;

	/**
	 * Protocol version sent inside the token payload and in every outer envelope, and also fed
	 * into the signature.
	 */
	public String version;

	@Autowired
	public PayConfig payConfig;

	@Autowired
	public SecretFactory secretFactory;

	/**
	 * Produces the checkSign value from version, charset and the encoded data.
	 */
	@Autowired
	public PaySecret paySecret;

	@Override
	public BankFourElementsVo getToken(String notifyUrl) {
		JSONObject json = new JSONObject();
		json.put("merchantCode", payConfig.getFour_elements_no());
		json.put("version", version);
		json.put("accountId", accountId);
		// extParam is a string holding "{}", so it is serialized as a quoted string, not as a
		// nested object.
		json.put("accountType", "2");
		// A null notifyUrl is sent as an empty string.
		json.put("notifyURL", notifyUrl == null ? "" : notifyUrl);
		json.put("extParam", "{}");
		BankFourElementsVo vo = new BankFourElementsVo();
		// The stage is set before posting, so a failed call still records which stage it failed
		// in.
		vo.setElementsType(FourElementsType.token);
		json = generatorAndPost(json, token_url, vo);
		// json is null after a network error, a decode error or a blank data field, so the token
		// is read only from a decoded inner reply.
		if (vo.isOk() && json != null) {
			vo.setToken(json.getString("token"));
		}
		return vo;
	}

	@Override
	public BankFourElementsVo getSignature(String realName, String idNumber, String cardPan, String bankCode, String mobile, BankFourElementsVo vo) {
		JSONObject json = null;
		// Without a vo that holds a non-blank token, no request is sent and the vo is returned
		// unchanged, even if it is null.
		if (vo != null && StringUtils.isNotBlank(vo.getToken())) {
			json = new JSONObject();
			json.put("realName", realName);
			json.put("idNumber", idNumber);
			json.put("cardPan", cardPan);
			json.put("cardType", PayContants.CARD_TYPE);
			json.put("bankCode", bankCode);
			json.put("mobile", mobile);
			json.put("token", vo.getToken());
			// The stage moves to verify before the post, so it reads verify even when this request
			// fails; confirmBankBind accepts only this stage.
			vo.setElementsType(FourElementsType.verify);
			json = generatorAndPost(json, verify_url, vo);
			if (vo.isOk() && json != null) {
				// The key must match the reply's key verfyCode exactly, or the value is lost.
				vo.setVerfyCode(json.getString("verfyCode"));
				vo.setUserCode(json.getString("userCode"));
			}
		}
		return vo;
	}

	@Override
	public BankFourElementsVo confirmBankBind(String realName, String idNumber, String cardPan, String bankCode, String mobile, BankFourElementsVo vo, String verfyCode) {
		JSONObject json = null;
		// Confirmation needs the vo at the verify stage, which getSignature sets, and a non-blank
		// code passed in by the caller rather than the one stored on the vo.
		if (vo != null && vo.getElementsType() == FourElementsType.verify && StringUtils.isNotBlank(verfyCode)) {
			json = new JSONObject();
			json.put("token", vo.getToken());
			json.put("verfyCode", verfyCode);
			json.put("realName", realName);
			json.put("idNumber", idNumber);
			json.put("cardPan", cardPan);
			json.put("cardType", PayContants.CARD_TYPE);
			json.put("bankCode", bankCode);
			json.put("mobile", mobile);
			// Once the stage is confirm, calling again with the same vo falls into the else
			// branch, so a retry needs a new getSignature call first.
			vo.setElementsType(FourElementsType.confirm);
			json = generatorAndPost(json, confirm_url, vo);
			if (vo.isOk() && json != null) {
				vo.setUserCode(json.getString("userCode"));
			}
		} else {
			// A wrong stage and a blank code are both reported with the same blank-code result.
			vo.setResultCode(PayContants.BANKBIND_VERIFY_NULL_CODE);
			vo.setResultInfo(PayContants.BANKBIND_VERIFY_NULL_MSG);
		}
		return vo;
	}

	/**
	 * Wraps json in a signed envelope, posts it, and returns the inner reply JSON or null.
	 * Example: {"a":1} is Base64-encoded to eyJhIjoxfQ==, that string is signed, and the envelope
	 * {version, checkSign, data, charset} is URL-encoded as a whole and sent as the raw body.
	 */
	private JSONObject generatorAndPost(JSONObject json, String url, BankFourElementsVo vo) {
		String encodeRequestData = secretFactory.getSecretStr(SecretType.Base64, json.toJSONString());
		// The signature covers the already encoded data string, so signing must come after
		// encoding and use the same text that is sent.
		String sign = paySecret.getBankSignature(version, payConfig.getCharset(), encodeRequestData);
		JSONObject param = new JSONObject();
		param.put("version", version);
		param.put("checkSign", sign);
		param.put("data", encodeRequestData);
		param.put("charset", payConfig.getCharset());
		// The whole JSON envelope is URL-encoded as one value and becomes the request body, with
		// no form field name.
		String reqStr = encodeUrl(param.toJSONString(), payConfig.getCharset());
		String feedback = streamPost(url, reqStr);
		JSONObject jo;
		if (StringUtils.isNotBlank(feedback)) {
			// streamPost URL-encodes the reply, so every % in it became %25; turning %25 back into
			// % before one decode resolves the escapes that the reply itself carried. Example:
			// reply %7B%7D is returned as %257B%257D, becomes %7B%7D and decodes to {}.
			feedback = decodeUrl(feedback.replace("%25", "%"), payConfig.getCharset());
			jo = JSONObject.parseObject(feedback);
			// A blank data field means only an outer status came back; its code and message are
			// copied to the vo and null is returned.
			if (StringUtils.isBlank(jo.getString("data"))) {
				vo.setResultCode(jo.getString("resultCode"));
				vo.setResultInfo(jo.getString("resultInfo"));
				return null;
			} else {
				jo = decodeResponseJson(jo.getString("data"));
				// Blank data after decoding, or an unsupported charset, gives null here and the
				// decode-error code.
				if (jo == null) {
					setFourElementsError(vo, PayContants.RESPONSE_DECODE_ERROR_CODE, PayContants.RESPONSE_DECODE_ERROR_MSG);
					return null;
				} else {
					// On success the inner code and message overwrite the vo, and the inner object
					// is returned so the stage can read its own fields.
					vo.setResultCode(jo.getString("resultCode"));
					vo.setResultInfo(jo.getString("resultInfo"));
					return jo;
				}
			}
		} else {
			// A null or blank reply, which includes any exception caught in streamPost, is
			// reported as NET_ERROR_CODE.
			setFourElementsError(vo, PayContants.NET_ERROR_CODE, PayContants.NET_ERROR_MSG);
			return null;
		}

	}

	public void setFourElementsError(BankFourElementsVo vo, String code, String msg) {
		vo.setResultCode(code);
		vo.setResultInfo(msg);
	}

	/**
	 * Posts param as the raw body and returns the response URL-encoded with the configured
	 * charset; any exception is logged and gives null, and the connection is released in finally
	 * on every path.
	 */
	private String streamPost(String url, String param) {
		HttpClient client = null;
		PostMethod postMethod = null;
		try {
			client = new HttpClient();
			postMethod = new PostMethod(url);
			postMethod.setRequestBody(param);
			client.executeMethod(postMethod);
			return URLEncoder.encode(postMethod.getResponseBodyAsString(), payConfig.getCharset());
		} catch (Exception e) {
			log.error("网络请求错误：" + e.getStackTrace());
			return null;
		} finally {
			if (postMethod != null) {
				postMethod.releaseConnection();
			}
		}
	}

	/**
	 * Base64-decodes the data string, reads the bytes in the configured charset and parses them as
	 * JSON; blank input or blank decoded text gives null.
	 */
	private JSONObject decodeResponseJson(String responseData) {
		JSONObject jo = null;
		if (StringUtils.isNotBlank(responseData)) {
			try {
				String strRS = new String(secretFactory.getDecodeSecretStr(SecretType.Base64, responseData), payConfig.getCharset());
				if (StringUtils.isNotBlank(strRS)) {
					log.info("responseJson data:" + strRS);
					jo = JSONObject.parseObject(strRS);
				}
			} catch (UnsupportedEncodingException e) {
				log.error("解析返回信息错误：" + e.getStackTrace());
			}
		}
		return jo;
	}

	/**
	 * Returns null when the charset name is not supported.
	 */
	private String encodeUrl(String param, String charset) {
		try {
			return URLEncoder.encode(param, charset);
		} catch (UnsupportedEncodingException e) {
			log.error(e.getStackTrace());
			return null;
		}
	}

	/**
	 * Returns null when the charset name is not supported.
	 */
	private String decodeUrl(String param, String charset) {
		try {
			return URLDecoder.decode(param, charset);
		} catch (UnsupportedEncodingException e) {
			log.error(e.getStackTrace());
			return null;
		}
	}

	public String getToken_url() {
		return token_url;
	}

	public void setToken_url(String token_url) {
		this.token_url = token_url;
	}

	public String getVerify_url() {
		return verify_url;
	}

	public void setVerify_url(String verify_url) {
		this.verify_url = verify_url;
	}

	public String getConfirm_url() {
		return confirm_url;
	}

	public void setConfirm_url(String confirm_url) {
		this.confirm_url = confirm_url;
	}

	public String getQuery_url() {
		return query_url;
	}

	public void setQuery_url(String query_url) {
		this.query_url = query_url;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public PayConfig getPayConfig() {
		return payConfig;
	}

	public void setPayConfig(PayConfig payConfig) {
		this.payConfig = payConfig;
	}

	public SecretFactory getSecretFactory() {
		return secretFactory;
	}

	public void setSecretFactory(SecretFactory secretFactory) {
		this.secretFactory = secretFactory;
	}

	public PaySecret getPaySecret() {
		return paySecret;
	}

	public void setPaySecret(PaySecret paySecret) {
		this.paySecret = paySecret;
	}

}
