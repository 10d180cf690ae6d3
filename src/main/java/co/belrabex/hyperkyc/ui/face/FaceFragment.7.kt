package co.belrabex.hyperkyc.ui.face

import android.app.Application
import android.os.Build.VERSION
import android.view.View
import co.belrabex.hyperkyc.BackNavigator
import co.belrabex.hyperkyc.BaseBindingView
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.FragmentViewBindingProperty
import co.belrabex.hyperkyc.KoinComponentHolder
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.ViewUtils
import co.belrabex.hyperlogger.HyperLogger
import co.belrabex.hyperlogger.HyperLogger.Level

internal class FaceFragment : BackNavigator(), KoinComponentHolder {
    val lazyValue: Lazy<*>
    val bindingProperty: FragmentViewBindingProperty
    var bindingView: BaseBindingView? = null
    var isActive = false

    // Inflates the layout into the container. An empty container gets the view directly;
    // otherwise the previous child is transitioned out and the new view in.
    fun inflateLayout(layoutRes: Int): View {
        logDebug {
            "c3b83ca6db348c84ab68c370fbc7a3b644fc41e246cd4cbdcd45874a473a0021$isActive"
        }
        val childAt = getBinding().frameLayout.getChildAt(0)
        val wasEmpty = childAt == null
        logDebug {
            "b923ed9d81b095ddc006a88d4f1d443b264a02a514562080ae6f1796f7014851$wasEmpty"
        }
        // attachToRoot is false, so the view gets the container's layout params but is only added
        // by the explicit addView calls below.
        val viewToInflate = layoutInflater.inflate(layoutRes, getBinding().frameLayout, false)
        if (wasEmpty) {
            logDebug {
                "10126aaf78b38146246dc9f35a3be9d22ef8bb4e0349d189b7db3392108487a4${wasEmpty}ba5ec51d07a4ac0e951608704431d59a02b21a4e951acc10505a8dc407c501ee"
            }
            getBinding().frameLayout.removeAllViews()
            getBinding().frameLayout.addView(viewToInflate)
        } else {
            // The new view is added before the old child's exit runs, so both stay in the
            // container during the transition.
            getBinding().frameLayout.addView(viewToInflate)
            logDebug { "9babfdf372076b9e5503d859d1f59403b392737b02f76781467e1177c7e11451" }
            if (childAt != null) {
                ViewUtils.exit(childAt, isActive)
            }
            ViewUtils.enter(viewToInflate, isActive)
        }
        logDebug { "9257d3dd46efb9177a7b6c23c3d9c0bcb5cdd8633e7b029ce30833e774aab1a1" }
        return viewToInflate
    }

    // Writes a debug line prefixed with the calling class name.
    private inline fun logDebug(message: () -> String?) {
        val level = Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        val tag = logTag()
        // A null message is written as "null " rather than skipped.
        MessageLogUtil.logMessage(builder.append(tag).append(" - "), message() ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            // Any reflection failure gives an empty package name, which fails the package check
            // below and keeps the line out of logcat.
            val packageName =
                runCatching {
                    (
                        Class.forName("android.app.AppGlobals")
                            .getMethod("getInitialApplication")
                            .invoke(null) as Application
                    ).packageName
                }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag()
            }
        }
    }

    // Simple class name of the caller, cleaned by the sanitizer pattern and limited to
    // 23 characters before API 26.
    private inline fun logTag(): String {
        // With no caller element, the full canonical name of this class is used, then "N/A".
        var tag =
            (StackTraces.firstStackTraceElement("getStackTrace(...)") as StackTraceElement?)
                ?.className
                ?.substringAfterLast('.')
                ?: FaceFragment::class.java.canonicalName
                ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Android before API 26 rejects log tags over 23 characters, so a 30-character name keeps
        // only its first 23.
        if (tag.length > 23 && VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    companion object {}
}
