package co.belrabex.hyperkyc

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Run on Dispatchers.IO when a flow finishes: uploads the log files HyperLogger kept (its folder
 * survives only a flow that ended with an error) through LogUploadApi, removing each one uploaded,
 * then deletes the temporary input files that sanitizeConfig wrote (files/hv/temp/). The result
 * file lives elsewhere (files/hyperkyc_results/), so the host can still read it.
 */
internal object BackgroundCleanup {
    suspend fun run() {
        runCatching {
            val appId = KoinInstance.koin.get<FeatureConfig>().hyperKycConfig.appId ?: return@runCatching
            val api = KoinInstance.koin.get<LogUploadApi>()
            File(AppContext.appCtx.filesDir, "hyperlogger").listFiles()?.filter { it.isFile }?.forEach { file ->
                val response = api.uploadLog(appId, file.name, mapOf(), file.asRequestBody("text/plain".toMediaType()))
                if (response.isSuccessful) file.delete()
            }
        }
        File(AppContext.appCtx.filesDir, "hv/temp/").deleteRecursively()
    }
}
