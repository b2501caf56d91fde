/*
 * Static helper that returns a class's binary name; the throwing private constructor blocks
 * instances.
 */
package shz;

/**
 * 类访问工具
 */
public final class AccessibleHelp {
    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * @return 类的标识名
     */
    public static String identify(Class<?> cls) {
        return cls.getName();
    }
}
