/*
 * Request for looking up a refund: the signed map holds the merchant code, the nonce and the
 * merchant refund number, sorted by key.
 */
package com.caldalin.JHF;

import java.util.SortedMap;
import java.util.TreeMap;

public class QueryRefundOrderParam extends ApiParam {
    /**
     * 退款订单号
     */
    public String out_refund_no;
    //用于获取Sign的字典
    @Override
    public SortedMap<String,String> ToSortedDictionaryForSign() {
        SortedMap<String,String> dic = new TreeMap<>();
        dic.put("merchant_code", merchant_code);
        dic.put("nonce_str", nonce_str);
        dic.put("out_refund_no", out_refund_no);

        return dic;
    }
}
