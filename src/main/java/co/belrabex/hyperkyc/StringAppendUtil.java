/*
 * Appends str then the char to sb, which keeps the change, and returns all of sb's text.
 */
package co.belrabex.hyperkyc;

public abstract class StringAppendUtil {
    public static String appendChar(StringBuilder sb, String str, char value) {
        return sb.append(str).append(value).toString();
    }
}
