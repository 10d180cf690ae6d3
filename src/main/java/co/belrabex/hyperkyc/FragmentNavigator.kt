/*
 * host and lifecycleCallbacks are process-wide state shared across calls. init records the
 * activity, observeLifecycle swaps in one callbacks object, and reset drops both only for that
 * same activity (or when none was recorded) before clearing the fragments. navigate and
 * navigateBack use commitAllowingStateLoss, so they do not throw after state is saved.
 */
package co.belrabex.hyperkyc

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import co.belrabex.hyperkyc.webCore.ui.ContentVisibilityUpdater
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity

/**
 * The native module screens of the web-core activity: one fragment at a time in its `flContent`
 * frame, shown over the page while it runs; plus the app-wide activity lifecycle callbacks the
 * activity reports foreground/background with.
 */
internal object FragmentNavigator {

    private var host: AppCompatActivity? = null
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    fun init(activity: AppCompatActivity) {
        host = activity
    }

    /** Shows [fragment] (with [args]) in place of the page. */
    fun navigate(activity: FragmentActivity, fragment: Fragment, args: Bundle) {
        fragment.arguments = args
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.flContent, fragment)
            .commitAllowingStateLoss()
        // Only an HKWebCoreActivity has ContentVisibilityUpdater run, with false. Other activities
        // just get the fragment swap.
        if (activity is HKWebCoreActivity) ContentVisibilityUpdater(activity, false).update()
    }

    /** Takes the module screen away, leaving the page. */
    fun navigateBack(activity: Activity) {
        // A non-FragmentActivity has no support fragment manager, so nothing happens. An empty
        // flContent also leaves nothing to remove.
        val manager = (activity as? FragmentActivity)?.supportFragmentManager ?: return
        manager.findFragmentById(R.id.flContent)?.let {
            manager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
    }

    fun clearBackStack(activity: Activity, immediate: Boolean) {
        val manager = (activity as? FragmentActivity)?.supportFragmentManager ?: return
        // Skipped once state is saved, because commit and commitNow would then throw. Also skipped
        // when there is nothing to remove.
        if (manager.isStateSaved || manager.fragments.isEmpty()) return
        val transaction = manager.beginTransaction()
        manager.fragments.forEach { transaction.remove(it) }
        if (immediate) transaction.commitNow() else transaction.commit()
    }

    fun observeLifecycle(
        activity: Activity,
        onVisible: (Activity) -> Unit,
        onStarted: (Activity) -> Unit,
        onStopped: (Activity) -> Unit,
    ) {
        // The previous callbacks are unregistered first, so repeated calls leave at most one set
        // from this object registered.
        lifecycleCallbacks?.let { activity.application.unregisterActivityLifecycleCallbacks(it) }
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(a: Activity) = onStarted(a)
            // These fire for every activity of the application, not only the one passed in.
            override fun onActivityResumed(a: Activity) = onVisible(a)
            override fun onActivityPaused(a: Activity) = Unit
            override fun onActivityStopped(a: Activity) = onStopped(a)
            override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(a: Activity) = Unit
        }
        lifecycleCallbacks = callbacks
        activity.application.registerActivityLifecycleCallbacks(callbacks)
    }

    /** The workflow ends: module screens and lifecycle callbacks go. */
    fun reset(activity: Activity) {
        // When another activity calls reset, host and callbacks are left in place. That activity's
        // fragments are still cleared.
        if (host === activity || host == null) {
            lifecycleCallbacks?.let { activity.application.unregisterActivityLifecycleCallbacks(it) }
            lifecycleCallbacks = null
            host = null
        }
        if (!activity.isDestroyed) clearBackStack(activity, false)
    }
}
