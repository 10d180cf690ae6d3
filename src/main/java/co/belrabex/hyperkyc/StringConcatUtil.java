/*
 * Returns str followed by value; a null str makes the StringBuilder constructor throw
 * NullPointerException.
 */
package co.belrabex.hyperkyc;

public abstract class StringConcatUtil {
    public static String concat(String str, String value) {
        return new StringBuilder(str).append(value).toString();
    }
}
