/*
 * Spring-managed holder of merchant payment settings, filled through setters and read by the
 * payment classes for merchant numbers, currency type and charset.
 */
package com.peltetra.pay.config;

import org.springframework.stereotype.Component;

/**
 * payConfig.
 */
@Component
public class PayConfig {

	private String channel;

	/**
	 * Merchant number for the redirect gateway, sent as v_mid and included in the request's MD5
	 * input.
	 */
	private String gateway_no;

	/**
	 * Merchant code sent in the token request of card binding.
	 */
	private String four_elements_no;

	private String quick_no;

	private String money_type;

	/**
	 * Charset name used for URL encoding, request signing and response decoding; an unsupported
	 * name makes those steps return null.
	 */
	private String charset;

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getMoney_type() {
		return money_type;
	}

	public void setMoney_type(String money_type) {
		this.money_type = money_type;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getGateway_no() {
		return gateway_no;
	}

	public void setGateway_no(String gateway_no) {
		this.gateway_no = gateway_no;
	}

	public String getFour_elements_no() {
		return four_elements_no;
	}

	public void setFour_elements_no(String four_elements_no) {
		this.four_elements_no = four_elements_no;
	}

	public String getQuick_no() {
		return quick_no;
	}

	public void setQuick_no(String quick_no) {
		this.quick_no = quick_no;
	}

}
