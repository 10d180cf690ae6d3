/*
 * Appends message to sb, which keeps the change, and logs the resulting text at the given level.
 */
package co.belrabex.hyperkyc;

import co.belrabex.hyperlogger.HyperLogger;

public abstract class LogUtil {
    public static void logMessage(StringBuilder sb, String message, HyperLogger logger, HyperLogger.Level level) {
        logger.log(level, sb.append(message).toString());
    }
}
