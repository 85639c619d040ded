package com.peltetra.pay.face;

import com.peltetra.pay.jd.vo.QuickJdPayVo;

import java.math.BigDecimal;

/**
 * 快捷支付.
 */

public interface QuickPayMentIF {
	
	/**
	 * 签约银行卡
	 * @return
	 */
	public QuickJdPayVo signBank(String card_bank,String card_no,String card_name,String card_idno,String card_phone,String trade_id,BigDecimal trade_amount);
	
	
	/**
	 * 快捷支付
	 * @return
	 */
	public QuickJdPayVo quickSell(String card_bank,String card_no,String card_name,String card_idno,String card_phone,String trade_id,BigDecimal trade_amount,String trade_code,String trade_notice,String trade_date,String trade_time);
	
	
	/**
	 * 查询订单
	 * @return
	 */
	public QuickJdPayVo queryByNet(String trade_id);
	
}
