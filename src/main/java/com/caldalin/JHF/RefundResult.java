/*
 * Reply to a refund request: the order and refund numbers, plus the order total and the remaining
 * refundable balance in fen.
 */
package com.caldalin.JHF;

public class RefundResult extends ApiResponse{
    /**
     * 商户原交易订单号
     */
    public  String out_trade_no;
    /**
     * 商户退款订单号
     */
    public  String out_refund_no;

    /**
     * 退款订单号
     */
    public  String refund_no;

    /**
     * 订单可退款余额（分）
     */
    public  String order_balance;

    /**
     * 订单金额（分）
     */
    public  String total_amount;

}
