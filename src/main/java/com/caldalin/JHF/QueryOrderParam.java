/*
 * Request for looking up an order: the signed map holds the merchant code, the nonce and the
 * merchant order number, sorted by key.
 */
package com.caldalin.JHF;

import java.util.SortedMap;
import java.util.TreeMap;

public class QueryOrderParam extends ApiParam{
    /**
     * 商户订单号
     */
    public String out_trade_no;
    //用于获取Sign的字典
    @Override
    public SortedMap<String,String> ToSortedDictionaryForSign() {
        SortedMap<String,String> dic = new TreeMap<>();
        dic.put("merchant_code", merchant_code);
        dic.put("nonce_str", nonce_str);
        dic.put("out_trade_no", out_trade_no);

        return dic;
    }
}
