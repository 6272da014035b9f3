/*
 * Reply to a refund lookup. It adds the merchant, both order numbers, the gateway refund number,
 * the total and refunded amounts in fen as text, the completion time and a 0/1 refund status.
 */
package com.caldalin.JHF;

public class QueryRefundOrderResult extends ApiResponse{

    /**
     * 商户号
     */
    public  String merchant_code ;

    /**
     * 商户原交易订单号
     */
    public  String out_trade_no ;

    /**
     * 商户退款订单号
     */

    public  String out_refund_no ;

    /**
     * 退款订单号
     */
    public  String refund_no ;

    /**
     * 订单金额（分）
     */
    public  String total_amount ;

    /**
     *退款金额（分）
     */
    public  String refund_amount ;

    /**
     *退款完成时间 yyyymmddH24miss
     */
    public  String refund_time ;

    /**
     *0、待退款 1、已退款
     */
    public  int status ;
}
