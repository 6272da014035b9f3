/*
 * Request for a barcode payment: the amount in fen, the description, the notify URL and auth_code
 * are signed and sent together with the merchant code and nonce.
 */
package com.caldalin.JHF;

import java.util.SortedMap;
import java.util.TreeMap;

public class BarcodePayOrderParam extends ApiParam {
    /// <summary>
    /// 商户订单号
    /// </summary>
    public String out_trade_no;
    /// <summary>
    /// 金额
    /// </summary>
    public int amount;
    /// <summary>
    /// 订单描述
    /// </summary>
    public String body;
    /// <summary>
    /// 回调地址
    /// </summary>
    public String notify_url;
    /// <summary>
    /// 关联标识
    /// </summary>
    public String auth_code;

    //用于获取Sign的字典
    @Override
    public SortedMap<String,String> ToSortedDictionaryForSign() {
        // The TreeMap orders keys alphabetically (amount, auth_code, body, ...), so the order of
        // the puts below has no effect on the signed string.
        SortedMap<String,String> dic = new TreeMap<>();
        dic.put("merchant_code", merchant_code);
        dic.put("nonce_str", nonce_str);
        dic.put("out_trade_no", out_trade_no);
        // The amount in fen is sent as text, e.g. 1999 becomes "1999".
        dic.put("amount", String.valueOf(amount));
        dic.put("notify_url", notify_url);
        dic.put("auth_code", auth_code);
        dic.put("body", body);

        return dic;
    }

}
