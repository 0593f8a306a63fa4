/*
 * Computes MD5 digests as lower-case hex strings. Texts are hashed in one call over their UTF-8
 * bytes. Files are streamed through the digest in 8 KiB chunks, so large files are never held in
 * memory. digest and hash give the same result.
 */
package cn.m4399.operate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex: of a text (its UTF-8 bytes) and of a file.
 */
public class FileVerifier {

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a standard JCA algorithm, so this is reached only on a runtime that lacks it.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask after the shift drops sign extension, so byte 0xff gives "ff" and byte 0x0a
            // gives "0a", always two digits per byte.
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }

    public static String digest(String text) {
        return hex(md5().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String hash(String text) {
        return digest(text);
    }

    /** True when the file's MD5 is the given one; false when the file can't be read. */
    public static boolean checkMd5(String path, String md5) {
        MessageDigest digest = md5();
        // A missing or unreadable file ends in the catch below as false, the same answer a digest
        // mismatch gives.
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        } catch (IOException e) {
            return false;
        }
        // The comparison ignores case, so an expected upper-case hex value still matches; a null
        // expected value gives false.
        return hex(digest.digest()).equalsIgnoreCase(md5);
    }
}
