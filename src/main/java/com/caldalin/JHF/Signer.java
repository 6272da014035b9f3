package com.caldalin.JHF;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.SortedMap;

/**
 * @说明 请求签名
 */
public class Signer {

    /**
     * SHA256withRSA signature of the parameters as key=value pairs joined by "&" in key order,
     * leaving out "sign" and empty values.
     * @param privateKey the merchant's PKCS#8 private key in Base64
     * @return the signature in Base64
     */
    public static String RSASign(SortedMap<String, String> keyvalues, String privateKey) throws Exception {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : keyvalues.entrySet()) {
            if ("sign".equals(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            if (content.length() > 0) {
                content.append("&");
            }
            content.append(entry.getKey()).append("=").append(entry.getValue());
        }
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(content.toString().getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }
}
