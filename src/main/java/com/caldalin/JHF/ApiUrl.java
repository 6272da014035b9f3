package com.caldalin.JHF;

//接口地址v1.1
public class ApiUrl {
    /**
     * Every gateway shares this base; changing it (the Java system property padpos.pay.gateway)
     * redirects all trade, refund and query calls at once.
     */
    private static final String defaultGeteway = System.getProperty("padpos.pay.gateway", "https://pay.caldalin.cn/v1.1");

    public static String JsPayGateway(){
        return defaultGeteway+"/Trade/JsPay";
    }
    /**
     * Appid 支付参数
     * @return
     */
    public static String MiniPayGateway(){
        return defaultGeteway+"/Trade/MiniPay";
    }
    /**
     * H5 场景时下单位置
     * @return
     */
    public static String H5PayGateway(){
        return defaultGeteway+"/Trade/H5Pay";
    }
    /**
     * 动态二维码下单
     * @return
     */
    public static String QrCodePayGateway(){
        return defaultGeteway+"/Trade/QrCodePay";
    }
    /**
     * 条形码下单位置
     * @return
     */
    public static String BarcodePayGateway(){
        return defaultGeteway+"/Trade/BarcodePay";
    }
    /**
     * 获取 openid 位置
     * @return
     */
    public static String QueryOpenidGateway(){
        return defaultGeteway+"/Trade/QueryOpenid";
    }
    /**
     * 微信 H5支付下单接口
     * @return
     */
    public static String WapPayGateway(){
        return defaultGeteway+"/Trade/WapPay";
    }
    /**
     * 退款下单
     * @return
     */
    public static String RefundGateway(){
        return defaultGeteway+"/Trade/Refund";
    }
    /**
     * 订单查询
     * @return
     */
    public static String QueryOrderGateway(){
        return defaultGeteway+"/Trade/QueryOrder";
    }
    /**
     * 退款单查询
     * @return
     */
    public static String QueryRefundOrderGateway(){
        return defaultGeteway+"/Trade/QueryRefundOrder";
    }
}
