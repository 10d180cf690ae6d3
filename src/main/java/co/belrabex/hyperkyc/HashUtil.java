/*
 * Returns (result + seed) * prime, because Integer.hashCode returns the value itself; overflow
 * wraps.
 */
package co.belrabex.hyperkyc;

public abstract class HashUtil {
    public static int combineHash(int result, int seed, int prime) {
        return (Integer.hashCode(result) + seed) * prime;
    }
}
