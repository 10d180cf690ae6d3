/*
 * Returns (Boolean.hashCode(b) + seed) * prime, where true hashes to 1231 and false to 1237; so
 * true, 0, 31 gives 1231 * 31 = 38161.
 */
package co.belrabex.hyperkyc;

public abstract class BooleanHashUtil {
    public static int combineBooleanHash(boolean b, int seed, int prime) {
        return (Boolean.hashCode(b) + seed) * prime;
    }
}
