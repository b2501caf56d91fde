/*
 * Percent-encodes text as UTF-8 for URLs using URLEncoder form rules, so a space becomes "+".
 */
package shz;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 编码工具
 */
public final class Coder {
    private Coder() {
        throw new IllegalStateException();
    }

    /**
     * UTF-8网址编码
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Rethrows the checked exception unchecked, with no failure message.
            throw PRException.of(e);
        }
    }
}
