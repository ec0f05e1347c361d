package com.valteren.client.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 签名与十六进制编码。
 */
public final class Hmac {

    private static final String ALGORITHM = "HmacSHA256";

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Hmac() {
    }

    /**
     * 以 UTF-8 的 key 对 UTF-8 的 input 做 HMAC-SHA256。
     *
     * @return 小写十六进制签名
     * @throws IllegalStateException 签名失败时（如 key 为空）
     */
    public static String sign(String key, String input) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return toHex(mac.doFinal(input.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("HMAC-SHA256 签名失败", e);
        }
    }

    /** 字节数组转小写十六进制。 */
    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
