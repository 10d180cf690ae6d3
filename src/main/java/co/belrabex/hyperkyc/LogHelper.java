/*
 * Appends value then suffix to status, logs the built text at level, and returns
 * FeatureFlags.getLazyInverse(). status keeps the appended text.
 */
package co.belrabex.hyperkyc;

import co.belrabex.hyperlogger.HyperLogger;

public abstract class LogHelper {
    public static boolean logWithStatus(StringBuilder status, String value, String suffix, HyperLogger logger, HyperLogger.Level level) {
        logger.log(level, status.append(value).append(suffix).toString());
        return FeatureFlags.getLazyInverse();
    }
}
