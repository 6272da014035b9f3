/*
 * Reply to an order lookup. It adds to the common codes the merchant, the order number, the paid
 * amount in fen as text, the channel code, the pay time and the status.
 */
package com.caldalin.JHF;

public class QueryOrderResult extends ApiResponse {
    /**
     * 商户号
     */
    public String merchant_code;
    /**
     * 商户订单号
     */
    public  String out_trade_no;

    /**
     * 订单实付金额分
     */
    public  String amount;

    /**
     * 订单支付通道码
     */
    public  int pay_way;
    /**
     * 订单支付完成时间yyyymmddH24miss
     */
    public  String pay_time;
    /**
     * 订单状态(0、未支付 1、已支付)
     */
    public  int status;
}
