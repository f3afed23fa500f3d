/*
 * Static string helpers: joining parts with a separator, and rendering a throwable's full stack
 * trace as text.
 */
package com.evmerex.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtil {

    private StringUtil() {
    }

    public static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            // The separator goes only between parts: join("-", "a", "b") gives "a-b", and no parts
            // give "".
            if (i > 0) sb.append(separator);
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
