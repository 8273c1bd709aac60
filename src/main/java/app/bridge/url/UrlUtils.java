/*
 * Static helpers for URL handling. One picks a random entry from a comma-separated list; the
 * others reduce a URL or path to its lowercased first path segment, falling back to "index".
 */
package app.bridge.url;

import android.net.Uri;

import app.util.StringUtils;

import java.util.Objects;
import java.util.Random;

public class UrlUtils {
    /**
     * 用 , 分割 随机取其中值
     */
    public static String pickRandom(String list) {
        // Edge cases: "," splits into an empty array, so the length check returns "". For " a, b "
        // each piece is trimmed, giving "a" or "b".
        if (StringUtils.isEmpty(list)) return "";
        String[] array = new String[0];
        if (!StringUtils.isEmpty(list)) {
            array = StringUtils.trim(list).split(",");
        }
        if (array.length > 0) {
            Random r = new Random();
            return StringUtils.trim(array[r.nextInt(array.length)]);
        }
        return "";
    }

    public static String pageFromUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return "index";
        } else if (Objects.equals(url, "/")) {
            return "index";
        }
        String path = Uri.parse(url).getPath();
        return pageFromPath(path);
    }

    /**
     * Only a path starting with '/' yields a page. "detail/5" gives "index", and so does "//x",
     * because its first segment is empty.
     */
    public static String pageFromPath(String path) {
        String page = "";
        if (StringUtils.isEmpty(path)) {
            return "index";
        } else if (Objects.equals(path, "/")) {
            return "index";
        } else if (path.charAt(0) == '/') {
            String[] arr = path.substring(1).toLowerCase().split("/");
            if (arr.length > 0) {
                page = arr[0];
            }
        }
        if (StringUtils.isEmpty(page)) {
            return "index";
        }
        return page;
    }
}
