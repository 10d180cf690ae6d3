// Stand-in for the maker's logging library co.belrabex.hyperlogger (not available): the logger
// configuration. The one caller passes "<appId>_<transactionId>"; it names the session's log file.
package co.belrabex.hyperlogger.data.models

data class HyperLoggerConfig(val name: String)
