package com.valteren.client.crypto;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 摘要：文本与文件，输出小写十六进制。
 */
public final class Sha256 {

    private Sha256() {
    }

    /** UTF-8 文本的 SHA-256；text 为 null 或无法计算时返回 null。 */
    public static String text(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Hmac.toHex(digest().digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * 流式计算文件的 SHA-256。
     *
     * @return 小写十六进制；文件超过 maxBytes 或任何错误时返回 null
     */
    public static String file(Path path, long maxBytes) {
        try {
            if (Files.size(path) > maxBytes) {
                return null;
            }
            MessageDigest md = digest();
            byte[] buffer = new byte[64 * 1024];
            long total = 0;
            try (InputStream in = Files.newInputStream(path)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    total += n;
                    if (total > maxBytes) {
                        return null; // 读取期间文件变大
                    }
                    md.update(buffer, 0, n);
                }
            }
            return Hmac.toHex(md.digest());
        } catch (Throwable t) {
            return null;
        }
    }

    private static MessageDigest digest() throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256");
    }
}
