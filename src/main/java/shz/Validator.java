/*
 * Emptiness checks where null always counts as empty, for maps, byte arrays and strings.
 */
package shz;

import java.util.Map;

/**
 * 校验工具
 */
public final class Validator {
    private Validator() {
        throw new IllegalStateException();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean nonEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static boolean nonEmpty(byte[] bytes) {
        return bytes != null && bytes.length > 0;
    }

    /**
     * 是否含有非空白字符
     */
    public static boolean nonBlank(String s) {
        // trim strips only characters up to U+0020, so a string of U+3000 spaces counts as
        // non-blank.
        return s != null && !s.trim().isEmpty();
    }
}
