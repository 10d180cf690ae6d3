/*
 * Returns (str.hashCode() + seed) * prime with int overflow wrapping; a null str throws
 * NullPointerException.
 */
package co.belrabex.hyperkyc;

public abstract class StringHashUtil {
    public static int combineStringHash(String str, int seed, int prime) {
        return (str.hashCode() + seed) * prime;
    }
}
