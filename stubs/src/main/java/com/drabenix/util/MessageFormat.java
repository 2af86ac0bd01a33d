// Stand-in for the product's message formatter (outside library): plain {n} substitution, apostrophes kept as they are.
package com.drabenix.util;

public final class MessageFormat {
    private MessageFormat() {
    }

    /** Replaces each {n} with args[n]; a {n} past the end of args, or any other brace, is left as it is. */
    public static String format(String pattern, String[] args) {
        StringBuilder out = new StringBuilder(pattern.length());
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            int close = (c == '{') ? pattern.indexOf('}', i) : -1;
            if (close > i + 1 && isDigits(pattern, i + 1, close)) {
                int n = Integer.parseInt(pattern.substring(i + 1, close));
                if (n < args.length) {
                    out.append(args[n]);
                    i = close + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static boolean isDigits(String s, int from, int to) {
        for (int i = from; i < to; i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
