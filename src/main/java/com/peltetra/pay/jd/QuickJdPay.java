/*
 * Runs quick (card-bound) payments against the gateway at pay_url: binding a card, charging it and
 * querying a trade. Each operation fills a flat parameter map. sendAfterOper renders that map into
 * a data XML template, DES-encrypts and signs it through PaySecret, wraps it with version,
 * merchant, terminal and charset in a request XML, Base64-encodes the whole and posts it over SSL.
 * operate then unwraps the reply, checks its MD5 signature, decrypts the data part and writes the
 * result code and text into the QuickJdPayVo returned to the caller. Failures inside sending and
 * parsing do not escape; they become an error code on the vo.
 */
package com.peltetra.pay.jd;

import com.peltetra.myutils.framker.FTL;
import com.peltetra.myutils.http.MotoPayProvider;
import com.peltetra.myutils.secret.SecretFactory;
import com.peltetra.myutils.type.SecretType;
import com.peltetra.pay.config.PayConfig;
import com.peltetra.pay.face.QuickPayMentIF;
import com.peltetra.pay.jd.vo.QuickJdPayVo;
import com.peltetra.pay.jd.xml.XmlMsg;

import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * 京东快捷支付 <br>
 *
 */
@Component
public class QuickJdPay implements QuickPayMentIF {

	private Logger log = Logger.getLogger(QuickJdPay.class);

	// 京东快捷网关
	public String pay_url;

	// ssl key_store 文件
	public String key_store;

	// 报文版本
	public String version;

	// 终端号
	public String terminal;

	/**
	 * Cache of the four envelope fields built by getBaseParams; it is null until first use.
	 */
	public HashMap<String, String> baseParams = null;
	
	@Autowired
	public PayConfig payConfig;
	
	@Autowired
	public SecretFactory secretFactory;
	
	@Autowired
	public PaySecret paySecret;
	

	/**
	 * 快捷签约 <br>
	 */
	@Override
	public QuickJdPayVo signBank(String card_bank,
			String card_no, String card_name, String card_idno,
			String card_phone, String trade_id, BigDecimal trade_amount) {

		QuickJdPayVo vo = new QuickJdPayVo();
		// The amount is rounded half-up to a whole number before sending, so 1234.5 becomes "1235"
		// and 1234.4 becomes "1234".
		String v_money = trade_amount.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("card_bank", card_bank);
		params.put("card_type", PayContants.CARD_TYPE);
		params.put("card_no", card_no);
		params.put("card_name", card_name);
		params.put("card_idtype", PayContants.CARD_IDTYPE);
		params.put("card_idno", card_idno);
		params.put("card_phone", card_phone);
		params.put("trade_type", PayContants.JD_QUICK_TYPE_SIGN);
		params.put("trade_id", trade_id);
		params.put("trade_amount", v_money);
		params.put("charset", payConfig.getCharset());
		params.put("trade_currency", payConfig.getMoney_type());

		sendAfterOper(vo, params);

		return vo;
	}

	/**
	 * 快捷支付<br>
	 * 
	 * @param card_bank
	 * @param card_no
	 * @param card_name
	 * @param card_idno
	 * @param card_phone
	 * @param trade_id
	 * @param trade_amount
	 * @param trade_code
	 * @param trade_notice
	 * @param trade_date
	 * @param trade_time
	 * @return
	 */
	@Override
	public QuickJdPayVo quickSell(String card_bank, String card_no,
			String card_name, String card_idno, String card_phone,
			String trade_id, BigDecimal trade_amount, String trade_code,
			String trade_notice, String trade_date, String trade_time) {

		QuickJdPayVo vo = new QuickJdPayVo();
		// Same whole-number rounding as signBank; trade_amount must not be null, or this line
		// throws before anything is sent.
		String v_money = trade_amount.setScale(0, BigDecimal.ROUND_HALF_UP).toString();
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("card_bank", card_bank);
		params.put("card_type", PayContants.CARD_TYPE);
		params.put("card_no", card_no);
		params.put("card_name", card_name);
		params.put("card_idtype", PayContants.CARD_IDTYPE);
		params.put("card_idno", card_idno);
		params.put("card_phone", card_phone);
		params.put("trade_type", PayContants.JD_QUICK_TYPE_SELL);
		params.put("trade_id", trade_id);
		params.put("trade_amount", v_money);
		params.put("trade_currency", payConfig.getMoney_type());
		params.put("charset", payConfig.getCharset());
		params.put("trade_notice", trade_notice);
		params.put("trade_code", trade_code);
		params.put("trade_date", trade_date);
		params.put("trade_time", trade_time);

		sendAfterOper(vo, params);

		return vo;
	}

	/**
	 * 快捷交易查询接口 <br>
	 */
	@Override
	public QuickJdPayVo queryByNet(String trade_id) {

		QuickJdPayVo vo = new QuickJdPayVo();
		
		// Only the trade type and id are sent; the card and amount fields are absent from the map.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("trade_type", PayContants.JD_QUICK_TYPE_QUERY);
		params.put("trade_id", trade_id);

		sendAfterOper(vo, params);

		return vo;
	}
	

	/**
	 * 执行加密发送操作，并对返回值进行解析
	 * 
	 * @param vo
	 * @param params
	 */
	private void sendAfterOper(QuickJdPayVo vo, HashMap<String, String> params) {
		try {
			MotoPayProvider provider = new MotoPayProvider();
			// 数据元信息
			String data = getDataElmtXML(params);
			// The encrypted data is then signed with a lower-case MD5 over version, merchant
			// number, terminal and this encrypted text, in that order, with the quick MD5 secret
			// appended by PaySecret.
			String dataDES = paySecret.getQuickRequestEncrypt(data);
			// 摘要
			String signMD5 = paySecret.getQuickPayMd5Info(version + payConfig.getQuick_no() + terminal + dataDES)
					.toLowerCase();

			// 请求报文
			String reqXML = getReqXML(dataDES, signMD5);
			// The whole request XML, carrying data, sign and the envelope fields, is
			// Base64-encoded to form the posted body.
			String reqParams = this.secretFactory.getSecretStr(SecretType.Base64, reqXML);
			
			// Posts to pay_url over SSL, using the key store resolved from the classpath.
			String respStr = provider.process(payConfig.getCharset(), reqParams,
					getSSLKeyFile(), pay_url);

			// 解析简单错误信息
			if (respStr.length() < 100) {
				// A reply under 100 characters is taken to be a bare result code, such as
				// "EES0007", and is mapped to its text without any decryption or signature check.
				vo.setResultCode(respStr);
				vo.setResultInfo(QuickErrorMap.getErrorMsg(vo.getResultCode()));
				return;
			}
			
			operate(vo, respStr);

		} catch (Exception e) {
			// Any failure in templating, encryption or transport, or a null reply, lands here as
			// the generic decode error.
			log.error("快捷支付获取签名数据错误：", e);
			vo.setResultCode(PayContants.RESPONSE_DECODE_ERROR_CODE);
			vo.setResultInfo(PayContants.RESPONSE_DECODE_ERROR_MSG);
		}
	}
	

	/**
	 * 处理返回数据<br>
	 *
	 * @param vo
	 * @param resp
	 */
	private void operate(QuickJdPayVo vo, String resp) {
		try {
			
			// The reply has the form name=Base64, and everything after the first '=' is kept;
			// without an '=', indexOf gives -1 and the whole string is used.
			String temResp = resp.substring(resp.indexOf("=") + 1);
			temResp = new String(this.secretFactory.getDecodeSecretStr(SecretType.Base64, temResp));
			 
			// XmlMsg.parse flattens the XML into dotted keys such as chinabank.data.
			Map<String, String> respParams = XmlMsg.parse(temResp);
			// The sign must match the MD5 over version, merchant, terminal and data, and the data
			// must be non-blank; otherwise decryption is skipped and the decode error is reported.
			if (!paySecret
					.verifyQuickResponse(respParams.get("chinabank.version")
							+ respParams.get("chinabank.merchant")
							+ respParams.get("chinabank.terminal")
							+ respParams.get("chinabank.data"),
							respParams.get("chinabank.sign"))
					|| StringUtils.isBlank(respParams.get("chinabank.data"))) {
				vo.setResultCode(PayContants.RESPONSE_DECODE_ERROR_CODE);
				vo.setResultInfo(PayContants.RESPONSE_DECODE_ERROR_MSG);

				return;
			} 
			
			// The data field is Base64 DES cipher text under the same quick key used for the
			// request.
			String dataDES = paySecret.getQuickResponseDescode(respParams
					.get("chinabank.data"));
			
			 
			Map<String, String> dataParams = XmlMsg.parse(dataDES); 
			vo.setResultCode(dataParams.get("data.return.code"));
			vo.setResultInfo(dataParams.get("data.return.desc")); 
			
			// A trade status is mapped only for successful sell or query replies; sign replies
			// keep their return code and description unchanged.
			if(vo.isOk() && (dataParams.get("data.trade.type").equalsIgnoreCase(PayContants.JD_QUICK_TYPE_SELL) || 
			  dataParams.get("data.trade.type").equalsIgnoreCase(PayContants.JD_QUICK_TYPE_QUERY))){
				String status = dataParams.get("data.trade.status");
				if(StringUtils.isNotBlank(status)){
					// Status 0 keeps the returned code and replaces only the text, while 6 and 7
					// overwrite the code itself with "6" or "7"; any other status leaves code and
					// text as returned.
					if(status.equals("0")){
						vo.setResultInfo("交易成功");
					}else if(status.equals("6")){
						vo.setResultCode("6");
						vo.setResultInfo("交易处理中");
					}else if(status.equals("7")){
						vo.setResultCode("7");
						vo.setResultInfo("交易失败");
					}
				}
			}
		} catch (Exception e) {
			log.error("解析响应报文错误：", e);
			vo.setResultCode(PayContants.RESPONSE_DECODE_ERROR_CODE);
			vo.setResultInfo(PayContants.RESPONSE_DECODE_ERROR_MSG);
		}
	}

	/**
	 * 获取 ssl Key 文件
	 * 
	 * @return
	 */
	public File getSSLKeyFile() {
		File file = null;

		try {
			// getKey_store strips a classpath: prefix, because ClassPathResource takes the bare
			// path.
			Resource fileResource = new ClassPathResource(getKey_store());
			// getFile works only when the resource is a plain file on disk; otherwise the error is
			// logged and null is returned.
			file = fileResource.getFile();
		} catch (Exception e) {
			log.error("获取ssl链接的key文件错误:", e);
		}

		return file;
	}

	public HashMap<String, String> getBaseParams() {
		// Built once and reused while it holds all four entries, so configuration read here is not
		// refreshed later.
		if (baseParams != null && baseParams.size() == 4)
			return baseParams;

		baseParams = new HashMap<String, String>();
		baseParams.put("charset", payConfig.getCharset());
		baseParams.put("version", version);
		baseParams.put("merchant", payConfig.getQuick_no());
		baseParams.put("terminal", terminal);

		return baseParams;
	}

	public String getPay_url() {
		return pay_url;
	}

	public void setPay_url(String pay_url) {
		this.pay_url = pay_url;
	}

	public String getKey_store() {
		// The prefix check ignores case: "CLASSPATH:ssl/jd.jks" returns "ssl/jd.jks". key_store
		// must be set, or toLowerCase throws.
		if (key_store.toLowerCase().startsWith("classpath:")) {
			return key_store.substring("classpath:".length());
		}

		return key_store;
	}

	public void setKey_store(String key_store) {
		this.key_store = key_store;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	/**
	 * 获取数据元属性<br>
	 *
	 * @return
	 */
	private String getDataElmtXML(Map<String, String> params) {
		// Renders http_des_req_data.xml from the map; sendAfterOper encrypts this text before it
		// leaves the class.
		return FTL.doString(params, "/com/peltetra/pay/jd/xml/",
				"http_des_req_data.xml");
	}

	/**
	 * 获取请求 xml<br>
	 *
	 * @return
	 */
	private String getReqXML(String dataElmtDES, String signMD5) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("data", dataElmtDES);
		params.put("sign", signMD5);
		// The envelope fields are merged after data and sign; their keys do not overlap, so all
		// six values reach the template.
		params.putAll(getBaseParams());
		return FTL
				.doString(params, "/com/peltetra/pay/jd/xml/", "http_des_req.xml");
	}

}
