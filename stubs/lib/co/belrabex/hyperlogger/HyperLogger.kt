// Stand-in for the maker's logging library co.belrabex.hyperlogger (not available): a process-wide
// logger. Before setup() logging does nothing; after setup(filesDir, config) each line is appended
// to <filesDir>/hyperlogger/<config.name>.log as "<time> <LEVEL> <message>" (newlines in the
// message become spaces). deleteLogFolder removes that folder and stops file logging.
package co.belrabex.hyperlogger

import co.belrabex.hyperlogger.data.models.HyperLoggerConfig
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HyperLogger private constructor() {

    enum class Level { DEBUG, ERROR }

    @Volatile
    private var logFile: File? = null

    fun setup(filesDir: File, config: HyperLoggerConfig) {
        val folder = File(filesDir, LOG_FOLDER)
        folder.mkdirs()
        logFile = File(folder, config.name.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".log")
    }

    fun log(level: Level, message: String) {
        val file = logFile ?: return
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        synchronized(this) {
            runCatching { file.appendText("$time ${level.name} ${message.replace('\n', ' ')}\n") }
        }
    }

    fun deleteLogFolder(filesDir: File) {
        synchronized(this) {
            logFile = null
            File(filesDir, LOG_FOLDER).deleteRecursively()
        }
    }

    companion object {
        private const val LOG_FOLDER = "hyperlogger"
        private val shared = HyperLogger()

        @JvmStatic
        fun getInstance(): HyperLogger = shared

        val instance: HyperLogger
            @JvmName("instance") get() = shared

        @JvmStatic
        fun d(message: String) = shared.log(Level.DEBUG, message)
    }
}
