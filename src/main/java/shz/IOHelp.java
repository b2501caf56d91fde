/*
 * Wraps a byte stream in a buffered reader that decodes with a given charset. It also copies every
 * character from such a reader to a writer in 8192-char chunks, keeping line breaks exactly.
 */
package shz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * 输入输出工具
 */
public final class IOHelp {
    private IOHelp() {
        throw new IllegalStateException();
    }

    public static BufferedReader getBr(InputStream is, Charset charset) {
        return new BufferedReader(new InputStreamReader(is, charset));
    }

    /**
     * 读取全部文本至写出器(保留换行),并关闭读取器
     */
    public static void read(BufferedReader br, Writer writer) {
        // The passed reader is closed here even on failure, while the writer stays open and
        // unflushed for the caller.
        try (BufferedReader reader = br) {
            char[] buf = new char[8192];
            int len;
            while ((len = reader.read(buf)) != -1) {
                writer.write(buf, 0, len);
            }
        } catch (IOException e) {
            // An IOException becomes a PRException whose failure() is null.
            throw PRException.of(e);
        }
    }
}
