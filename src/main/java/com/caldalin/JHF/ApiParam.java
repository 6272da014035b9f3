/*
 * Base for every request: holds the merchant code and a nonce, and has each subclass supply the
 * sorted key/value map that is signed and sent.
 */
package com.caldalin.JHF;

import java.util.SortedMap;
import java.util.UUID;

public abstract class ApiParam {
    /// <summary>
    /// 商户号
    /// </summary>
    public String merchant_code;
    /// <summary>
    /// 随机字符串
    /// </summary>
    public String nonce_str;

    public ApiParam()
    {
        // The nonce is the decimal hashCode of a fresh UUID string, so it may carry a minus sign
        // and is new for each parameter object.
        nonce_str = String.valueOf(UUID.randomUUID().toString().hashCode());//随机字符串
    }

    public abstract SortedMap<String,String> ToSortedDictionaryForSign();
}
