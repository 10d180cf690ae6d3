/*
 * Appends message and then value to sb, leaving sb changed, and logs the combined text at the
 * given level.
 */
package co.belrabex.hyperkyc;

import co.belrabex.hyperlogger.HyperLogger;

public abstract class MessageLogUtil {
    public static void logMessage(StringBuilder sb, String message, String value, HyperLogger logger, HyperLogger.Level level) {
        logger.log(level, sb.append(message).append(value).toString());
    }
}
