/*
 * Declares the license operations. Each encode and decode call takes a string and an int offset
 * and returns a string, the two key getters return string maps, and messageDigest turns an access
 * token into a string.
 */
package com.syvonix.finochat.sdkcore.client;

import java.util.Map;

/**
 * License service: key decoding, content encryption and digests.
 */
public interface IFinoLicenseService {

    String decodeSMContent(String input, int offset);

    String decodeAESContent(String input, int offset);

    String encodeSMContent(String input, int offset);

    String encodeAESContent(String input, int offset);

    String decodeKey(String input, int offset);

    String decodeKeyBySMx(String input, int offset);

    Map<String, String> getSDKKey();

    Map<String, String> getSDKKeyBySMx();

    String messageDigest(String accessToken);
}
