/*
 * Shows a bottom sheet from an HKWebCoreActivity asking the user to turn on location. The short
 * overload delegates to the full version. The full version logs a debug message, inflates the
 * layout, binds each required view by id, applies the given or default texts, wires both buttons
 * and shows the dialog. Allow opens the system location settings and then calls onOpenSettings,
 * and a failure there is logged rather than rethrown. Cancel calls onCancel before dismissing. The
 * returned GpsPermissionSheet pairs the dialog with its binding.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.Group
import androidx.viewbinding.ViewBindings
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import co.belrabex.hyperlogger.HyperLogger
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Uses default texts and does nothing extra when settings open. The sheet cannot be dismissed by
 * back press or an outside tap.
 */
internal fun HKWebCoreActivity.showGPSSettingsBottomSheet(
    onCancel: () -> Unit
): GpsPermissionSheet {
    return showGPSSettingsBottomSheet(
        onCancel = onCancel,
        onOpenSettings = {},
        cancelable = false
    )
}

/**
 * A null title or subtitle falls back to its string resource. Null button texts keep whatever text
 * the layout sets.
 */
internal fun HKWebCoreActivity.showGPSSettingsBottomSheet(
    onCancel: () -> Unit,
    onOpenSettings: () -> Unit = {},
    cancelable: Boolean = false,
    title: String? = null,
    subtitle: String? = null,
    btnAllowText: String? = null,
    btnCancelText: String? = null
): GpsPermissionSheet {
    val level = HyperLogger.Level.DEBUG
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    // Logs a fixed debug message tagged with the calling class name.
    MessageLogUtil.logMessage(
        builder,
        logTag(this),
        " - b284d48d961dd8162d7654604cb8bd7b70bf6af235be88ee500e3cfa1f254f94 ",
        logger,
        level
    )
    // Runs only when debug logs aren't suppressed, printing is on, and the host package name
    // contains "co.belrabex".
    if (!FeatureFlags.lazyFalse) {
        val hostPackage = hostPackageName()
        if (FeatureFlags.lazyInverse && hostPackage.contains("co.belrabex")) {
            logTag(this)
        }
    }

    val dialog = BottomSheetDialog(this)
    // Inflated with no parent; the dialog attaches it in setContentView.
    val root = layoutInflater.inflate(R.layout.hk_gps_permission_bottom_sheet, null, false)
    // Bind the sheet's views; the first one missing ends in the exception below
    var id = R.id.barrierContent
    run views@{
        // The barrier only has to be present; it is not kept in the binding.
        ViewBindings.findChildViewById<Barrier>(root, id) ?: return@views
        id = R.id.btnAllow
        val btnAllow = ViewBindings.findChildViewById<Button>(root, id) ?: return@views
        id = R.id.btnCancel
        val btnCancel = ViewBindings.findChildViewById<Button>(root, id) ?: return@views
        id = R.id.groupButtons
        val groupButtons = ViewBindings.findChildViewById<Group>(root, id) ?: return@views
        id = R.id.includeBranding
        val includeBranding = ViewBindings.findChildViewById<View>(root, id) ?: return@views
        // The branding include must exist and is bound here, but it is not part of
        // GpsPermissionBinding.
        BrandingBinding.bind(includeBranding)
        id = R.id.progressFetching
        val progressFetching = ViewBindings.findChildViewById<ProgressBar>(root, id) ?: return@views
        id = R.id.tvSubtitle
        val tvSubtitle = ViewBindings.findChildViewById<TextView>(root, id) ?: return@views
        id = R.id.tvTitle
        val tvTitle = ViewBindings.findChildViewById<TextView>(root, id) ?: return@views
        // The cast requires the layout's root to be a CardView; any other root type throws
        // ClassCastException.
        val binding = GpsPermissionBinding(
            root as CardView,
            btnAllow,
            btnCancel,
            groupButtons,
            progressFetching,
            tvSubtitle,
            tvTitle
        )

        title?.let { binding.tvTitle.text = it } ?: run {
            binding.tvTitle.text = getString(R.string.hk_gps_perm_title)
        }
        subtitle?.let { binding.tvSubtitle.text = it } ?: run {
            binding.tvSubtitle.text = getString(R.string.hk_gps_perm_subtitle)
        }

        btnAllowText?.let { binding.btnAllow.text = it }
        btnCancelText?.let { binding.btnCancel.text = it }

        // onOpenSettings runs only if startActivity returns normally. If no activity handles the
        // intent, the callback is skipped, the error is logged and the sheet stays open.
        binding.btnAllow.setOnClickListener {
            try {
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                onOpenSettings()
            } catch (e: Exception) {
                // The exception message is appended to the fixed text so the log shows why
                // settings could not open.
                val errorLevel = HyperLogger.Level.DEBUG
                val errorLogger = HyperLogger.getInstance()
                val errorBuilder = StringBuilder()
                MessageLogUtil.logMessage(
                    errorBuilder.append(logTag(this)).append(" - "),
                    "f1a0fda51a5e9f1b51b750a50c9d981e6fc3a494fd3bb6de2ca0fa0ad4bb368f${e.message}",
                    " ",
                    errorLogger,
                    errorLevel
                )
                if (!FeatureFlags.lazyFalse) {
                    val hostPackage = hostPackageName()
                    if (FeatureFlags.lazyInverse && hostPackage.contains("co.belrabex")) {
                        logTag(this)
                        StringBuilder("f1a0fda51a5e9f1b51b750a50c9d981e6fc3a494fd3bb6de2ca0fa0ad4bb368f")
                            .append(e.message)
                    }
                }
            }
        }

        // onCancel runs before dismiss, so the callback sees the sheet still showing.
        binding.btnCancel.setOnClickListener {
            onCancel()
            dialog.dismiss()
        }
        // cancelable affects only back press and outside taps; the Cancel button always dismisses.
        dialog.setCancelable(cancelable)
        dialog.setContentView(binding.root)
        dialog.show()
        // Because run is inline, this return leaves the whole function, and the throw below is
        // reached only through return@views.
        return GpsPermissionSheet(dialog, binding)
    }
    throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
}

/** Logger tag: the caller's simple class name, cleaned up and cut to 23 chars below API 26. */
@Suppress("NOTHING_TO_INLINE")
private inline fun logTag(owner: Any): String {
    // Keeps the class name of the first stack trace element after its last dot. If there is none,
    // it falls back to the owner's canonical name, which is null for anonymous classes, and then
    // to "N/A".
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
        ?.className?.substringAfterLast('.')
        ?: owner.javaClass.canonicalName
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
        tag = matcher.replaceAll("")
    }
    // Android before API 26 rejects log tags longer than 23 characters, so a 30-character tag is
    // cut to its first 23.
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
        tag = tag.substring(0, 23)
    }
    return tag
}

/** Package name of the running application, or an empty string if it can't be read. */
private fun hostPackageName(): String = runCatching {
    (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application)
        .packageName
}.getOrDefault("")
