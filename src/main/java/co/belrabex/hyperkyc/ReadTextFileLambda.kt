/*
 * Reads the whole queue file as text on each call; read errors reach the caller.
 */
package co.belrabex.hyperkyc

internal class ReadTextFileLambda(private val source: FileEventsQueue) {
    operator fun invoke(): String {
        return source.queueFile.readText()
    }
}
