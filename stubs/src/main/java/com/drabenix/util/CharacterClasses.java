// Stand-in for the product's XML character classes (outside library): digit and name-character tests.
package com.drabenix.util;

public final class CharacterClasses {
    private static final short NAME_CHAR = 0x80;
    private static final short HEX_DIGIT = 0x800;
    private static final short DECIMAL_DIGIT = (short) 0x8000;

    private CharacterClasses() {
    }

    public static boolean isDecimalDigit(char c) {
        return c >= '0' && c <= '9';
    }

    public static boolean isLegalNameStart(char c) {
        return Character.isLetter(c) || c == '_' || c == ':';
    }

    /** Whether c is of every class in mask: 0x80 name char, 0x800 hex digit, 0x8000 decimal digit. */
    public static boolean isOfType(char c, short mask) {
        if ((mask & NAME_CHAR) != 0 && !(isLegalNameStart(c) || isDecimalDigit(c) || c == '-' || c == '.'
                || c == '\u00B7' || Character.getType(c) == Character.NON_SPACING_MARK)) {
            return false;
        }
        if ((mask & HEX_DIGIT) != 0 && Character.digit(c, 16) < 0) {
            return false;
        }
        return (mask & DECIMAL_DIGIT) == 0 || isDecimalDigit(c);
    }
}
