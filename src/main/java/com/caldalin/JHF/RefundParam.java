/*
 * Request for refunding an order, identified by the original merchant order number and a new
 * merchant refund number.
 */
package com.caldalin.JHF;

import java.util.SortedMap;
import java.util.TreeMap;

public class RefundParam extends ApiParam {
    /**
     * 商户原交易订单号
     */
    public String out_trade_no;

    /**
     * 商户退款订单号
     */
    public String out_refund_no;

    /**
     * 退款金额(分)
     */
    public int refund_amount;

    //用于获取Sign的字典
    @Override
    public SortedMap<String,String> ToSortedDictionaryForSign() {
        SortedMap<String,String> dic = new TreeMap<>();
        dic.put("merchant_code", merchant_code);
        dic.put("nonce_str", nonce_str);
        dic.put("out_trade_no", out_trade_no);
        dic.put("out_refund_no", out_refund_no);
        // The amount in fen is sent as decimal text, e.g. 250 becomes "250"; zero or negative
        // values pass through as they are.
        dic.put("refund_amount", String.valueOf(refund_amount));

        return dic;
    }
}
