/*
 * Keeps a list of event maps in memory and mirrors it to a JSON file, so events that were not
 * handed off survive a restart. Construction launches a restore that loads the file into the list.
 * handleMap and handleBlock join that job before touching the list. handleMap appends an event and
 * rewrites the whole file. handleBlock takes every pending event, deletes the file and passes the
 * batch to a caller's block, putting the batch back at the front if the block fails. One mutex
 * guards the list and every file write.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import co.belrabex.hyperlogger.HyperLogger.Level
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class FileEventsQueue internal constructor(
    private val gson: Gson,
    internal val queueFile: File,
    scope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher
) : EventQueue {

    // Simple class name of the caller, without anonymous-class suffixes and short enough for old log tags
    private fun logTag(): String {
        // The first frame of a fresh Throwable is this method's own frame, so the tag is the
        // simple name of the class declaring logTag; the canonical name and then "N/A" are
        // fallbacks.
        val tag = Throwable().stackTrace
            .firstOrNull()
            ?.className
            ?.substringAfterLast('.')
            ?: FileEventsQueue::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        val cleanTag = if (matcher.find()) matcher.replaceAll("") else tag
        // Log tags longer than 23 characters are rejected before API 26, so a 30-character name
        // keeps only its first 23 there.
        return if (cleanTag.length > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cleanTag.substring(0, 23)
        } else cleanTag
    }

    private fun log(level: Level, message: String, throwable: Throwable? = null) {
        // A throwable's localized message, when present, is appended on its own line.
        HyperLogger.getInstance().log(
            level,
            "${logTag()} - $message ${throwable?.localizedMessage?.let { "\n$it" } ?: ""}"
        )
        if (!FeatureFlags.lazyFalse || level == Level.ERROR) {
            val packageName = runCatching {
                val appGlobals = Class.forName("android.app.AppGlobals")
                val getInitialApp = appGlobals.getMethod("getInitialApplication")
                val app = getInitialApp.invoke(null) as Application
                app.packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // The tag is still resolved here, but nothing is printed locally
                logTag()
            }
        }
    }

    private val mutex = Mutex()
    private val pendingEvents = ArrayList<Map<String, Any?>>()

    /**
     * Property initializers run in order, so mutex and pendingEvents above must already exist when
     * doRestore starts on the scope.
     */
    private val job: Job = scope.launch { doRestore() }

    /**
     * Returns null when nothing is pending or the file could not be removed, so callers send
     * nothing in those cases.
     */
    suspend fun takePending(): List<Map<String, Any?>>? {
        mutex.withLock {
            if (pendingEvents.isEmpty()) {
                return null
            }
            val events = pendingEvents.toList()
            pendingEvents.clear()
            // The file mirrors the list, which is now empty, so it is removed rather than
            // rewritten.
            val success = withContext(ioDispatcher) {
                !queueFile.exists() || queueFile.delete()
            }
            if (!success) {
                log(Level.ERROR, "2321eed5086d4a31d1f6bc3dbd01bcf9da38851adf432bacfb38dbf17c737396")
                // The list was cleared under the same lock, so prepending restores exactly the
                // taken batch and order.
                pendingEvents.addAll(0, events)
                return null
            }
            log(
                Level.DEBUG,
                "1a3c8c512f7077df026abb9faf05c2fc3cde4dceae760da6b3d2282073d95ccb${events.size}" +
                        "76f8b07e2a7ff85ecf6ac36c276052b425d3e17352a80d134d9f37725ed52b79"
            )
            return events
        }
    }

    override suspend fun handleBlock(block: suspend (List<Map<String, Any?>>) -> Result<Unit>) {
        // Without this wait, a write of only new events could overwrite a file whose events were
        // not yet restored.
        job.join()
        val events = takePending() ?: return
        runCatching {
            block(events).getOrThrow()
        }.onFailure { e ->
            log(
                Level.ERROR,
                "6bf94cd31bb28b353e017cb3708887e1195e9f9735d08b7f3ecd7583fce6c450${events.size}" +
                        "111b5afd2d3881987a453ab4456da533dce78a8abf5e885641cc395f4b2a320e",
                e
            )
            // A failed batch is written back to the file, so it is retried by a later call.
            requeue(events)
        }
    }

    override suspend fun handleMap(map: Map<String, Any?>): Int {
        job.join()
        return mutex.withLock {
            pendingEvents.add(map)
            val snapshot = pendingEvents.toList()
            writeQueueFile(snapshot)
            // Returns the count after appending, so 3 pending events give 4.
            pendingEvents.size
        }
    }

    suspend fun requeue(events: List<Map<String, Any?>>) {
        mutex.withLock {
            // Prepending keeps the original order: failed batch [a, b] plus [c], added meanwhile,
            // becomes [a, b, c].
            pendingEvents.addAll(0, events)
            val snapshot = pendingEvents.toList()
            writeQueueFile(snapshot)
            log(
                Level.DEBUG,
                "4f89cd9e623d0176ef4ce57d7177142e20d8400eca38fd304e1d0ac6b01d9e63${events.size}" +
                        "d880e57381b1c0b6550cf67deb3b35e8ae452eeb846248a04661b408fd95f5ad${pendingEvents.size}" +
                        "ba5ec51d07a4ac0e951608704431d59a02b21a4e951acc10505a8dc407c501ee"
            )
        }
    }

    private suspend fun writeQueueFile(events: List<Map<String, Any?>>) {
        withContext(ioDispatcher) {
            queueFile.writeText(gson.toJson(events))
        }
    }

    /**
     * Uses the app cache directory and its own supervisor scope on IO, so the restore runs there.
     */
    constructor(gson: Gson) : this(
        gson = gson,
        queueFile = File(AppContext.appCtx.cacheDir, QUEUE_FILE),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        ioDispatcher = Dispatchers.IO
    )

    private suspend fun doRestore() {
        mutex.withLock {
            // Any read or parse failure is logged and leaves the list unchanged.
            runCatching {
                if (!queueFile.exists()) {
                    return@runCatching
                }
                val fileContent = withContext(ioDispatcher) {
                    queueFile.readText()
                }
                // A TypeToken carries the generic list type that erasure would lose. Gson reads
                // untyped JSON numbers back as Double.
                val listType = object : TypeToken<List<Map<String, Any?>>>() {}.type
                val events: List<Map<String, Any?>>? =
                    gson.fromJson<List<Map<String, Any?>>>(fileContent, listType)
                // fromJson can return null, and that result is skipped.
                if (events != null) {
                    pendingEvents.addAll(events)
                    log(
                        Level.DEBUG,
                        "ec17b13759518807208347d69106b3a5927f3299347cb7fc3a5e0b69eecad977${events.size}" +
                                "7316e7eb22663139970561be20ad25ce6de223a542a6c74cc786f947d15ade3f"
                    )
                }
            }.onFailure { e ->
                log(Level.ERROR, "74dd75d1852c19593e5994f902032b218057ff8fa2ce710c48d36dd24042a174", e)
            }
        }
    }

    companion object {
        private const val QUEUE_FILE = "hk_analytics_queue.json"
    }

}
