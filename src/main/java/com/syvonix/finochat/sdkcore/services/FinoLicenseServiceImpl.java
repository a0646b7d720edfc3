package com.syvonix.finochat.sdkcore.services;

import com.syvonix.finochat.sdkcore.client.IFinoLicenseService;

import java.util.HashMap;
import java.util.Map;

/**
 * license 服务实现，加解密由 native 层完成
 */

public class FinoLicenseServiceImpl implements IFinoLicenseService {

    private static final String LOG_TAG = "FinoLicenseServiceImpl";

    /**
     * SM解密，第二个参数未使用
     *
     * @param input  解密内容
     * @param offset 未使用
     * @return 解密结果
     */
    @Override
    public String decodeSMContent(String input, int offset) {
        // Delegates to the private native one-argument overload. The offset is dropped, so any
        // value gives the same result.
        return decodeSMContent(input);
    }

    /**
     * AES解密，第二个参数未使用
     *
     * @param input  解密内容
     * @param offset 未使用
     * @return 解密结果
     */
    @Override
    public String decodeAESContent(String input, int offset) {
        return decodeAESContent(input);
    }

    /**
     * SM加密，第二个参数未使用
     *
     * @param input  加密内容
     * @param offset 未使用
     * @return 加密结果
     */
    @Override
    public String encodeSMContent(String input, int offset) {
        return encodeSMContent(input);
    }

    /**
     * AES加密，第二个参数未使用
     *
     * @param input  加密内容
     * @param offset 未使用
     * @return 加密结果
     */
    @Override
    public String encodeAESContent(String input, int offset) {
        return encodeAESContent(input);
    }

    /**
     * 解密 key，第二个参数未使用
     *
     * @param input  解密内容
     * @param offset 未使用
     * @return 解密结果
     */

    @Override
    public String decodeKey(String input, int offset) {
        // Uses the native decode rather than either content decoder.
        return decode(input);
    }

    /**
     * SM 解密 key，第二个参数未使用
     *
     * @param input  解密内容
     * @param offset 未使用
     * @return 解密结果
     */
    @Override
    public String decodeKeyBySMx(String input, int offset) {
        // The SMx counterpart of decodeKey, using the separate native decodeBySMx.
        return decodeBySMx(input);
    }

    // native 返回 "key|secret"，按第一个 '|' 拆分
    @Override
    public Map<String, String> getSDKKey() {
        // A null result from native throws NullPointerException on the next lines.
        String key_secret = getSDKKeyInfo();
        Map<String, String> keys = new HashMap<String, String>();
        // The text before the first '|' becomes the key. If there is no '|', indexOf returns -1
        // and substring throws StringIndexOutOfBoundsException.
        keys.put("key", key_secret.substring(0, key_secret.indexOf("|")));
        // Everything after the first '|' becomes the secret, so "abc|de|f" gives key "abc" and
        // secret "de|f", and "abc|" gives an empty secret.
        keys.put("secret", key_secret.substring(key_secret.indexOf("|") + 1));
        return keys;
    }

    @Override
    public Map<String, String> getSDKKeyBySMx() {
        // Uses the same split rules as getSDKKey, applied to the SMx string.
        String key_secret = getSDKKeyInfoBySMx();
        Map<String, String> keys = new HashMap<String, String>();
        keys.put("key", key_secret.substring(0, key_secret.indexOf("|")));
        keys.put("secret", key_secret.substring(key_secret.indexOf("|") + 1));
        return keys;
    }

    @Override
    public native String messageDigest(String accessToken);

    public static void main(String[] ars) {

    }

    private native String encodeSMContent(String input);//SM加密

    private native String decodeSMContent(String input);//SM解密

    private native String encodeAESContent(String input);//AES加密

    private native String decodeAESContent(String input);//AES解密

    private native String decode(String input);

    private native String decodeBySMx(String input);


    /**
     * The returned string must contain '|' for getSDKKey to split it.
     */
    public native String getSDKKeyInfo();//获取 key|secret


    public native String getSDKKeyInfoBySMx();//获取 key|secret

}
