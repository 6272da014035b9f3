/*
 * Wraps the payment gateway for one merchant: each public operation fills one ApiParam subclass
 * with the caller's values plus the stored merchant code, and hands it to Post with the matching
 * ApiUrl endpoint. Post turns the parameter's sorted map into a signed JSON body, sends it
 * synchronously with OkHttp and returns the raw response text. The operations parse that text into
 * a JSONObject. On failure they build an object holding only resp_code and resp_msg, so callers
 * read resp_code to tell gateway replies from the local error codes 9999 and 9998.
 */
package com.caldalin.JHF;

import android.text.TextUtils;

import java.io.IOException;
import java.util.SortedMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * @说明 JHF 接口封装
 */
public class JHFPay {
    private static final String TAG = "JHF";
    private String _merchantCode;// 商户号
    /**
     * Read only by Post, which signs every request map with it through Signer.RSASign.
     */
    private String _privateKey; // 密钥
    private String _aesKey;// AES KEY
    //外部传入私钥用于计算签名,
    public JHFPay(String merchantCode, String privateKey, String aesKey) {
        this._merchantCode = merchantCode;
        this._privateKey = privateKey;
        this._aesKey = aesKey;
    }

    /**
     * 扫码下单
     * @param out_trade_no
     * @param payWay 支付方式（1 微信/2 支付宝/3云闪付/4银联扫码）
     * @param amount 金额(单位 分)
     * @param notify_url 回调通知
     * @param body 订单描述
     * @param auth_code 关联标识
     * @return 请求API结果，自己获取数据
     */
    public JSONObject BarcodePay(String out_trade_no, int payWay, int amount, String notify_url, String body, String auth_code) {
        BarcodePayOrderParam param = new BarcodePayOrderParam();
        param.amount = amount;
        param.merchant_code = _merchantCode;
        param.notify_url = notify_url;
        param.out_trade_no = out_trade_no;
        param.body = body;
        param.auth_code = auth_code;
        // Strips &, ', backslash and dots from the description before it is signed, e.g. "Tea &
        // Co." becomes "Tea  Co". body must be non-null, because replace is called outside the
        // try.
        param.body = param.body.replace("&","");
        param.body = param.body.replace("'","");
        param.body = param.body.replace("\\","");
        param.body = param.body.replace(".","");
        JSONObject jsonObject;
        try{
            // Post can return plain text instead of JSON, for an empty URL or a non-2xx status.
            // Parsing that text throws JSONException, which lands in the 9998 branch below.
            String responseString = this.Post(ApiUrl.BarcodePayGateway(), param);
            jsonObject = new JSONObject(responseString);
        } catch (IOException e) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put("resp_code", "9999");
                jsonObject.put("resp_msg", e.getMessage());
            }catch (Exception ex){
                // If even the error object cannot be built, the method returns null, so callers
                // must check for it.
                jsonObject = null;
            }
        } catch (Exception e){
            try {
                jsonObject = new JSONObject();
                jsonObject.put("resp_code", "9998");
                jsonObject.put("resp_msg", e.getMessage());
            }catch (Exception ex){
                jsonObject = null;
            }
        }
        return jsonObject;
    }

    /**
     * 退款下单
     * @param out_trade_no 原订单号
     * @param out_refund_no 退款订单号
     * @param refund_amount 退款金额，不大于原订单实际支付金额
     * @return 请求API结果，自己获取数据
     */
    public JSONObject Refund(String out_trade_no, String out_refund_no, int refund_amount) {
        // Same request-and-error flow as BarcodePay, against the refund endpoint; refund_amount is
        // in fen.
        RefundParam param = new RefundParam();
        param.merchant_code = _merchantCode;
        param.out_trade_no = out_trade_no;
        param.refund_amount = refund_amount;
        param.out_refund_no = out_refund_no;
        JSONObject jsonObject;
        try{
            String responseString = this.Post(ApiUrl.RefundGateway(), param);
            jsonObject = new JSONObject(responseString);
        } catch (IOException e) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put("resp_code", "9999");
                jsonObject.put("resp_msg", e.getMessage());
            }catch (Exception ex){
                jsonObject = null;
            }
        } catch (Exception e){
            try {
                jsonObject = new JSONObject();
                jsonObject.put("resp_code", "9998");
                jsonObject.put("resp_msg", e.getMessage());
            }catch (Exception ex){
                jsonObject = null;
            }
        }
        return jsonObject;
    }

    /**
     * 订单查询
     * @param out_trade_no 原订单号
     * @return 请求API结果，自己获取数据
     */
    public JSONObject QueryOrder(String out_trade_no) {
        // A new param object is built on each call, so every query carries a fresh nonce even when
        // the same order is polled repeatedly.
        QueryOrderParam param = new QueryOrderParam();
        param.merchant_code = _merchantCode;
        param.out_trade_no = out_trade_no;
        JSONObject jsonObject;
        try{
        String responseString = this.Post(ApiUrl.QueryOrderGateway(), param);
        jsonObject = new JSONObject(responseString);

        } catch (IOException e) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put("resp_code", "9999");
                jsonObject.put("resp_msg", e.getMessage());
            }catch (Exception ex){
                jsonObject = null;
            }
        } catch (Exception e){
            try {
                jsonObject = new JSONObject();
                jsonObject.put("resp_code", "9998");
                jsonObject.put("resp_msg", e.getMessage());
            }catch (Exception ex){
                jsonObject = null;
            }
        }
        return jsonObject;
    }

    /**
     * 退款单查询
     * @param out_refund_no 退款订单号
     * @return 请求API结果，自己获取数据
     */

    public JSONObject QueryRefundOrder(String out_refund_no) {
        // Mirrors QueryOrder, but the lookup is keyed on the merchant refund number.
        QueryRefundOrderParam param = new QueryRefundOrderParam();
        param.merchant_code = _merchantCode;
        param.out_refund_no = out_refund_no;
        JSONObject jsonObject;
        try {
            String responseString = this.Post(ApiUrl.QueryRefundOrderGateway(), param);
            jsonObject = new JSONObject(responseString);

        } catch (IOException e) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put("resp_code", "9999");
                jsonObject.put("resp_msg", e.getMessage());
            }catch (Exception ex){
                jsonObject = null;
            }
        } catch (Exception e){
            try {
                jsonObject = new JSONObject();
                jsonObject.put("resp_code", "9998");
                jsonObject.put("resp_msg", e.getMessage());
            }catch (Exception ex){
                jsonObject = null;
            }
        }
        return jsonObject;
    }

    /**
     * post请求
     * @param url 请求地址
     * @param param 请求参数,最后会自动加入sign签名
     * @return 返回响应字符串
     * @throws java.io.IOException
     */
    public String Post(String url,ApiParam param) throws Exception {
        //url参数判定
        if (TextUtils.isEmpty(url)) {
            // This message is returned as though it were a response body, so the calling operation
            // fails to parse it and reports 9998.
            return "请求URL为空";
        }
        StringBuilder tempParams = new StringBuilder();
        int pos = 0;

        //将对象转换为有序字典
        SortedMap<String,String> keyvalues = param.ToSortedDictionaryForSign();
        //计算签名
        String sign = Signer.RSASign(keyvalues, _privateKey);
        // sign is added after signing, so it is not part of the signed data. It sorts after every
        // other key used here; e.g. a refund ends merchant_code, nonce_str, out_refund_no,
        // out_trade_no, refund_amount, sign.
        keyvalues.put("sign",sign);
        //拼接字符串为JSON字符
        tempParams.append("{");
        // pos decides whether a comma is needed, giving a flat object such as
        // {"amount":"100",...,"sign":"..."}, where numbers also travel as quoted strings.
        for (String key : keyvalues.keySet()) {
            if (pos > 0) {
                tempParams.append(",");
            }
            // Values are quoted and escaped as JSON strings; a null value is written as "", which
            // the signature leaves out as well.
            tempParams.append(String.format("\"%s\":%s",key, JSONObject.quote(keyvalues.get(key))));
            pos++;
        }
        tempParams.append("}");
        String params = tempParams.toString();
        OkHttpClient okHttpClient = new OkHttpClient();
        //JSON文本以表单类型发送
        final MediaType MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MEDIA_TYPE, params))
                .build();
        // execute blocks the calling thread until the reply arrives, so these operations must not
        // run on Android's main thread.
        Response response = okHttpClient.newCall(request).execute();
        // Only 2xx replies return their body. Any other status is closed and turned into a fixed
        // message that the caller cannot parse as JSON.
        if (response.isSuccessful()) {

            return response.body().string();
        } else {
            response.close();
            return "请求失败";
        }
    }

}
