/*
 * Produces a random UUID string with its hyphens removed, leaving 32 hex digits.
 */
package shz;

import java.util.UUID;

/**
 * 通用工具
 */
public final class Help {
    private Help() {
        throw new IllegalStateException();
    }

    /**
     * @return 随机id
     */
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
