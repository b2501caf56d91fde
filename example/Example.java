/*
 * Runs a GET against the URL given as the first argument, with one query parameter appended. It
 * prints the reply. On a PRException it prints the failure's code and message, and rethrows when
 * no failure is attached.
 */
import java.util.Collections;

import shz.HttpHelp;
import shz.PRException;
import shz.msg.FailureMsg;

/**
 * 示例: java -cp target/classes example/Example.java http://127.0.0.1:8000/
 */
public class Example {
    public static void main(String[] args) {
        String url = HttpHelp.jointUrl(args[0], Collections.singletonMap("q", "你好 world"));
        try {
            System.out.println(HttpHelp.get(url, null, null));
        } catch (PRException e) {
            FailureMsg failure = e.failure();
            // A null failure means the exception only wraps some other cause, so there is no code
            // to print.
            if (failure == null) {
                throw e;
            }
            System.out.println(failure.code() + " " + failure.msg());
        }
    }
}
