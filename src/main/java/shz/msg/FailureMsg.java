package shz.msg;

/**
 * 失败信息
 */
public interface FailureMsg {
    /**
     * @return 状态码
     */
    int code();

    /**
     * @return 信息
     */
    String msg();

    /**
     * 构建失败信息
     *
     * @param code 状态码
     * @param msg  信息
     * @return 失败信息
     */
    static FailureMsg fail(int code, String msg) {
        // Anonymous instance with no equals or hashCode, so two fail results with equal values are
        // never equal.
        return new FailureMsg() {
            @Override
            public int code() {
                return code;
            }

            @Override
            public String msg() {
                return msg;
            }
        };
    }
}
