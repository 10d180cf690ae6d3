/*
 * Uploads the captured document and turns the outcome into UI state on the main thread. The
 * loading state is published on Main before the upload starts. The upload result then goes through
 * a cancellation check and a branch on its three `CaptureOutcome` variants. Each branch logs
 * through `HyperLogger` and then switches back to Main to run `ReportFailureAction`,
 * `ReportSuccessAction` or `ReportOcrFailureAction`. Those actions write `vm._pendingError` and
 * call back into `DocVM`.
 */
package co.belrabex.hyperkyc.ui.doc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.DocCaptureResult
import co.belrabex.hyperkyc.CaptureOutcome
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Processes the captured document, logs the outcome and reports it to [DocVM] on the main
 * thread.
 */
internal class ProcessDocResultLoop(
  private val vm: DocVM,
  private val config: DocCaptureResult,
  private val source: DocModuleState.DocSource
) {

  /**
   * The upload runs on the caller's dispatcher, because only the UI steps are wrapped in
   * `withContext`. The scope serves as the cancellation handle and as a fallback source for the
   * log tag.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    // Publishing the loading state before the suspending upload lets the UI show progress for the
    // whole call.
    withContext(Dispatchers.Main) { NetworkLoadingSetter(vm).set() }
    // The third argument is true only for the UPLOAD source. The barcode value is passed only when
    // the barcode phase is `Done`, and null in every other phase.
    val result =
      vm.documentUploader.value
        .uploadDocument(
          config,
          vm.docCapture,
          source == DocModuleState.DocSource.UPLOAD,
          (vm.barcodePhase as? DocVM.BarcodePhaseState.Done)?.value
        )
    // If the scope was cancelled during the upload, this throws. No outcome is then logged or
    // reported, and the loading state set above stays in place.
    scope.ensureActive()
    when (result) {
      is CaptureOutcome.Retake -> {
        val logger = HyperLogger.getInstance()
        // The tag and separator go into the builder, and the retake reason is appended to the
        // message text.
        MessageLogUtil.logMessage(
          StringBuilder().append(resolveTag(scope)).append(" - "),
          "f7aacd02e39f572b2f08fb57da2e19c90030c7f0f8017c36681358598c8a03cc${result.reason}",
          " ",
          logger,
          HyperLogger.Level.DEBUG
        )
        if (!FeatureFlags.lazyFalse) {
          val packageName = appPackageName()
          if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // Tag and message are built here without being written anywhere.
            resolveTag(scope)
            "f7aacd02e39f572b2f08fb57da2e19c90030c7f0f8017c36681358598c8a03cc${result.reason}"
          }
        }
        // The report actions write VM state and invoke its callbacks, so they run on Main.
        withContext(Dispatchers.Main) {
          ReportFailureAction(
              vm = vm,
              result = result,
              config = config,
              source = source
            )
            .invoke()
        }
      }
      is CaptureOutcome.Completed -> {
        val logger = HyperLogger.getInstance()
        // This branch uses an empty builder and passes the tag as the message argument, so the
        // separator comes from the third string.
        MessageLogUtil.logMessage(
          StringBuilder(),
          resolveTag(scope),
          " - 07bcb7dfb803965f8f5425beb76fdf70a06682bc5117b59df0a55b21ffa6b893 ",
          logger,
          HyperLogger.Level.DEBUG
        )
        if (!FeatureFlags.lazyFalse) {
          val packageName = appPackageName()
          if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // The tag is built here without being written anywhere.
            resolveTag(scope)
          }
        }
        withContext(Dispatchers.Main) { ReportSuccessAction(vm = vm, result = result).invoke() }
      }
      is CaptureOutcome.Error -> {
        val logger = HyperLogger.getInstance()
        // Errors are logged at ERROR level. A null `errorMessage` is rendered as "null" by the
        // string template.
        MessageLogUtil.logMessage(
          StringBuilder().append(resolveTag(scope)).append(" - "),
          "9e4db7b35b25868c1bc22c50c9df7e4bb1500e25c5e55edcd94cc6c49f95f733${result.errorMessage}",
          " ",
          logger,
          HyperLogger.Level.ERROR
        )
        // The release flag is read but does not gate this branch.
        FeatureFlags.lazyFalse
        val packageName = appPackageName()
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
          // Tag and message are built here without being written anywhere.
          resolveTag(scope)
          "9e4db7b35b25868c1bc22c50c9df7e4bb1500e25c5e55edcd94cc6c49f95f733${result.errorMessage}"
        }
        withContext(Dispatchers.Main) { ReportOcrFailureAction(vm = vm, result = result).invoke() }
      }
    }
  }

  /** Log tag from the calling class name, cut to 23 characters before API 26. */
  private fun resolveTag(scope: CoroutineScope): String {
    // The tag falls back in order: the stack element's class name after the last dot, then the
    // scope's canonical class name, then "N/A". For example, "a.b.Foo" becomes "Foo".
    var tag =
      StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
        ?: scope.javaClass.canonicalName
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    // Every match of the anonymous-class pattern is removed from the tag.
    if (matcher.find()) {
      tag = matcher.replaceAll("")
    }
    // For example, a 30-character tag becomes its first 23 characters on API 25 and stays whole on
    // API 26 or later.
    return if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
  }

  /** Package name of the running application, or an empty string if it cannot be read. */
  private fun appPackageName(): String =
    runCatching {
        // This uses reflection on `AppGlobals`. Any failure, including a null application failing
        // the cast, is caught and yields "".
        val application =
          Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
        (application as Application).packageName
      }
      .getOrDefault("")
}
