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
	public QuickJdPayVo signBank(String userId,String bindId,String cardPan,String idNumber,String realName,String mobile,BigDecimal amt);
	
	
	/**
	 * 快捷支付
	 * @return
	 */
	public QuickJdPayVo quickSell(String userId,String bindId,String cardPan,String idNumber,String realName,String mobile,BigDecimal amt,String orderNo,String notify,String remark,String extension);
	
	
	/**
	 * 查询订单
	 * @return
	 */
	public QuickJdPayVo queryByNet(String orderNo);
	
}
