/*
 * Base fragment for screens hosted in HKWebCoreActivity. When the view is created, it writes a
 * debug log entry and registers a back-press callback tied to the view lifecycle. On a fresh
 * creation (not a restore), it also calls the onInitialize hook that subclasses override. Both
 * goBack and the close button cast the host to HKWebCoreActivity, so these fragments must be
 * attached to that activity.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import co.belrabex.hyperkyc.webCore.models.WebViewNativeResponse
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import co.belrabex.hyperlogger.HyperLogger

open class BaseWebCoreFragment(layoutId: Int) : Fragment(layoutId), BackNavigator {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // The tag is the simple class name of the current stack frame, falling back to the
        // canonical name and then "N/A"; e.g. co.belrabex.hyperkyc.BaseWebCoreFragment gives
        // BaseWebCoreFragment.
        var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: javaClass.canonicalName ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Below API 26 the tag is cut to the 23-character limit of android.util.Log;
        // BaseWebCoreFragment has 19 characters and stays whole.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        // The message is the tag, " - ", then a fixed string with the view and saved state
        // embedded, then a trailing space.
        logger.log(
            level,
            builder.append(tag).append(" - ")
                .append("3d6ad7f5e465ecbb57cca04287f4b1143916f541c650ba3a7e98e1f97878e67b${view}a3e549245e119a55f4c960666a6a5795faeaea254e8a2e92fa0efe23c6d4dd3f$savedInstanceState")
                .append(' ').append("").toString()
        )
        // This block runs only when FeatureFlags.lazyFalse is false.
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                // The package name is read by reflection from the initial Application; any
                // failure, including a null result failing the cast, gives an empty string through
                // getOrDefault.
                val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
                (app as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag and message are built here but not used further
                var packageTag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
                    ?: javaClass.canonicalName ?: "N/A"
                val packageMatcher = ClassNamePatterns.anonymousClass.matcher(packageTag)
                if (packageMatcher.find()) {
                    packageTag = packageMatcher.replaceAll("")
                }
                if (packageTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    packageTag.substring(0, 23)
                }
                "3d6ad7f5e465ecbb57cca04287f4b1143916f541c650ba3a7e98e1f97878e67b${view}a3e549245e119a55f4c960666a6a5795faeaea254e8a2e92fa0efe23c6d4dd3f$savedInstanceState"
            }
        }
        // Because the callback is bound to viewLifecycleOwner, it is removed when the view is
        // destroyed, so a recreated view does not add a second live callback.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            BackPressCallback(this)
        )
        // Runs only on first creation; after a restore savedInstanceState is non-null.
        // WebViewModuleFragment implementations are excluded here.
        if (this !is WebViewModuleFragment && savedInstanceState == null)
            onInitialize()
    }

    /**
     * Hook for first-time setup; the default does nothing, and onViewCreated calls it only when
     * there is no saved state.
     */
    open fun onInitialize() {

    }

    companion object {
        @JvmField
        var instanceCount = 0
    }

    /**
     * Hands back navigation to the host activity; requireActivity throws when the fragment is
     * detached.
     */
    override fun goBack() {
        (requireActivity() as HKWebCoreActivity).onBackPressed()
    }

    fun setupCloseButton(
        ivClose: ImageView,
        showCloseBtn: Boolean,
        closeWebCoreNativeResponse: WebViewNativeResponse
    ) {
        // Returns early only when an activity exists and is reported unusable; with no activity
        // the expression is null, not false, so setup continues.
        if (activity?.let { ActivityStatus.isActivityUsable(it) } == false) return
        if (showCloseBtn) {
            ivClose.visibility = View.VISIBLE
            // Taps are debounced and forward the given response to the host activity; when
            // showCloseBtn is false, visibility and the click handler are left untouched.
            ivClose.setDebouncedClick {
                (requireActivity() as HKWebCoreActivity).onWebViewResponseReceived(
                    closeWebCoreNativeResponse
                )
            }
        }
    }

}
