/*
 * Rewrites CSS text so that cascade layers disappear. Statements such as "@layer a, b;" are
 * removed, and "@layer name { ... }" blocks are replaced by their inner text, with nested layers
 * handled by recursion. While looking for "@layer", a terminator or the matching brace, the scanner
 * skips quoted strings and block comments, so text inside them starts or ends no rule. When
 * parsing fails, the text from that point on is copied through unchanged.
 */
package com.ralbero.launcher.present;

/** Drops @layer statements and unwraps @layer blocks in CSS text. */
final class LegacyCss {
    private static final String LAYER = "@layer";
    private LegacyCss() {}

    static String unwrapCascadeLayers(String css) {
        // Returns the same instance when the text has no "@layer". A null input throws here.
        if (!css.contains(LAYER)) return css;
        StringBuilder out = new StringBuilder(css.length());
        int i = 0;
        while (i < css.length()) {
            int at = nextLayer(css, i);
            if (at < 0) {
                out.append(css, i, css.length());
                break;
            }
            out.append(css, i, at);
            int prelude = preludeEnd(css, at + LAYER.length());
            if (prelude < 0) {
                out.append(css, at, css.length());
                break;
            }
            char terminator = css.charAt(prelude);
            if (terminator == ';') {
                i = prelude + 1;
                continue;
            }
            if (terminator != '{') {
                out.append(css, at, prelude + 1);
                i = prelude + 1;
                continue;
            }
            int close = matchingBrace(css, prelude);
            if (close < 0) {
                out.append(css, at, css.length());
                break;
            }
            // Example: "@layer base { a{color:red} } p{}" appends the inner text " a{color:red} ",
            // then continues after the closing brace, giving " a{color:red}  p{}".
            out.append(unwrapCascadeLayers(css.substring(prelude + 1, close)));
            i = close + 1;
        }
        return out.toString();
    }

    /** Index of the next "@layer" outside quoted strings and block comments, or -1. */
    private static int nextLayer(String css, int index) {
        for (int i = index; i < css.length(); i++) {
            char ch = css.charAt(i);
            if (css.startsWith(LAYER, i)) return i;
            if (ch == '\'' || ch == '"') i = skipString(css, i);
            else if (ch == '/' && i + 1 < css.length() && css.charAt(i + 1) == '*') i = skipComment(css, i);
        }
        return -1;
    }

    private static int preludeEnd(String css, int index) {
        for (int i = index; i < css.length(); i++) {
            char ch = css.charAt(i);
            if (ch == ';' || ch == '{') return i;
            if (ch == '\'' || ch == '"') i = skipString(css, i);
            else if (ch == '/' && i + 1 < css.length() && css.charAt(i + 1) == '*') i = skipComment(css, i);
        }
        return -1;
    }

    private static int matchingBrace(String css, int open) {
        // Scanning starts at the opening brace, so it takes depth to 1. The method returns the
        // brace that brings depth back to 0, or -1 if the braces never balance.
        int depth = 0;
        for (int i = open; i < css.length(); i++) {
            char ch = css.charAt(i);
            if (ch == '{') depth++;
            else if (ch == '}' && --depth == 0) return i;
            else if (ch == '\'' || ch == '"') i = skipString(css, i);
            else if (ch == '/' && i + 1 < css.length() && css.charAt(i + 1) == '*') i = skipComment(css, i);
        }
        return -1;
    }

    /**
     * Returns the index of the closing quote, with a backslash skipping the character after it. An
     * unterminated string returns the last index so that the caller's loop ends.
     */
    private static int skipString(String css, int start) {
        char quote = css.charAt(start);
        for (int i = start + 1; i < css.length(); i++) {
            if (css.charAt(i) == '\\') i++;
            else if (css.charAt(i) == quote) return i;
        }
        return css.length() - 1;
    }

    private static int skipComment(String css, int start) {
        int end = css.indexOf("*/", start + 2);
        return end < 0 ? css.length() - 1 : end + 1;
    }
}
