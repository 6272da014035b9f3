package com.caldalin.JHF;

/**
 * 扫码支付返回
 * 注：td_code="",jspay_url="",wap_url="",jspay_info="",order_no=""
 */
public class BarcodePayOrderResult extends ApiResponse {
    /**
     * 关联标识-用于查询订单
     */
    public String td_code;
    /**
     * 商户号订单
     */
    public  String out_trade_no;
    /**
     * 订单状态(0、未支付 1、已支付)
     */
    public  int status;


    /// <summary>
    ///付款页面地址，小程序/公众号为treeno，H5付款为地址
    /// </summary>
    public String jspay_url;
    /// <summary>
    /// 微信H5 付款地址
    /// </summary>
    public String wap_url;
    /// <summary>
    /// jspay_url 值的 json 对象
    /// jspay_url 值为 treeno时可用
    /// </summary>
    public String jspay_info;

}
