package com.caldalin.JHF;

public class ApiResponse {
    /// <summary>
    /// 响应码
    /// </summary>
    public String resp_code;
    /// <summary>
    /// 响应码信息
    /// </summary>
    public String resp_msg;
    /// <summary>
    /// 订单号
    /// </summary>
    public String order_no;
    /// <summary>
    /// 交易码
    /// </summary>
    public String result_code;
    /// <summary>
    /// 交易码信息
    /// </summary>
    public String result_msg;
    /// <summary>
    /// 签名
    /// </summary>
    public String sign;

    public boolean BusinessSuccessful() {

        // Success needs both the transport-level resp_code and the trade-level result_code to be
        // "0"; a null code counts as failure.
        return "0".equals(resp_code) && "0".equals(result_code);
    }
}
