/*
 * A null string counts as empty, the same as one of length zero; a string of spaces does not.
 */
package strings;

/**
 * String checks.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
