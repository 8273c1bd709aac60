/*
 * Null-tolerant string helpers that turn null or malformed input into empty results instead of
 * exceptions, plus a helper that opens a file for reading by everyone.
 */
package app.util;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * 解码分享链接中的 Base64 路径, 无法解码时返回空串
     */
    public static String decodeBase64(String s) {
        try {
            // NO_WRAP expects input without line breaks; characters outside the Base64 alphabet
            // raise IllegalArgumentException, caught below.
            return new String(Base64.decode(s, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * 让安装程序可以读取下载的更新包
     */
    public static void makeReadable(File file) {
        // Passing false for ownerOnly grants read to all users, not just the owner; the boolean
        // result is ignored.
        file.setReadable(true, false);
    }
}
