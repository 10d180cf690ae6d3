/*
 * Keeps a module's screen history and publishes it through two state flows: the current state, and
 * a NavigationResult that records each move with its previous state and direction. Each move first
 * reads the current value as the previous state, then edits the back stack, then sets the current
 * state before the change record. States without a view become current but are never pushed, so
 * the top of the stack can differ from the current state.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ModuleNavigator<T : ViewStateHolder>(
    initialState: ViewStateHolder,
    val onEmptyBackStack: () -> ViewStateHolder,
) {

    /**
     * Holds only states whose hasView() is true. navigateTo pushes them, navigateBack and
     * navigateBackTo read from the top, and resetTo and release empty it.
     */
    val backStack = ItemList<ViewStateHolder>()

    /**
     * Starts at null, so change collectors see null until the first navigateTo in the init block.
     */
    private val mutableChange =
        MutableStateFlow<NavigationResult<ViewStateHolder>?>(null)
    /**
     * The same flow, cast to T. The cast is unchecked, so collectors receive whatever
     * ViewStateHolder was last set.
     */
    val change: StateFlow<NavigationResult<T>?> =
        mutableChange.asStateFlow() as StateFlow<NavigationResult<T>?>

    /**
     * As a StateFlow, it emits nothing new to state collectors when a state equal to the current
     * one is set.
     */
    private val mutableState = MutableStateFlow(initialState)
    val state: StateFlow<T> = mutableState.asStateFlow() as StateFlow<T>
    val currentState: StateFlow<T> get() = state

    init {
        // Runs after the flows are initialised. In the first change, previousState and state are
        // both initialState, and initialState is pushed only if it has a view.
        navigateTo(initialState)
    }

    fun navigateTo(state: ViewStateHolder) {
        logD { "4a59b732646f71a253f3cfc1ef9a19989c8a768bc3323548bc2ce11b4577760b${state.stateId}" }
        val oldState = mutableState.value

        // Matching is by exact runtime class, not by equality, so a new instance of an earlier
        // screen type counts as going back.
        val navigateDirection = if (state.hasView()) {
            backStack.items.indexOfFirst { it::class.java == state::class.java }
                .let { index ->
                    if (index >= 0) {
                        // Removes the matched entry and everything above it, so the new instance
                        // takes its place. For example, stack [A, B, C] and a new B give index 1,
                        // which trims to [A], then pushes to make [A, B] as BACKWARD.
                        while (backStack.items.size > index) {
                            backStack.items.removeAt(backStack.items.lastIndex)
                        }
                        backStack.items.add(state)
                        NavigationDirection.BACKWARD
                    } else {
                        backStack.items.add(state)
                        NavigationDirection.FORWARD
                    }
                }
        } else {
            // The stack is untouched, but the state still becomes current.
            NavigationDirection.FORWARD
        }
        mutableState.value = state
        mutableChange.value = NavigationResult(
            previousState = oldState,
            state = state,
            direction = navigateDirection,
        )
    }

    /** Like navigateTo, but the new state takes the place of the top back-stack entry. */
    fun replaceWith(state: ViewStateHolder) {
        // On an empty stack this does nothing. If the new state has no view, the stack ends one
        // entry shorter: [A, B] replaced by a viewless X leaves [A].
        backStack.items.removeLastOrNull()
        navigateTo(state)
    }

    fun navigateBack() {
        logD { "64d92f1de5e60dfba96b51a59a6da3b0034ce53767c6f3d47783bf28ca1f4126" }
        val oldState = mutableState.value
        // Going back needs an entry below the top. The pop happens even when the current state is
        // a viewless one that was never pushed.
        if (backStack.items.size > 1) {
            backStack.items.removeLastOrNull()
            // Cannot be null, because the size was at least two before the pop.
            val lastState = backStack.items.lastOrNull()!!
            logD { "ac45dcda3f3864b0d94da18aba517a23ad565cbf2bedc4bd528affaea916759f${lastState.stateId}" }
            mutableState.value = lastState
            mutableChange.value = NavigationResult(
                previousState = oldState,
                state = lastState,
                direction = NavigationDirection.BACKWARD,
            )
        } else {
            logD { "6995b88a2db098915973f5669a98c81bc7ab916be8fd8ac74a88301a331886e0" }
            // The fallback state is shown but not pushed, and the stack is emptied, so a further
            // navigateBack calls onEmptyBackStack again.
            val lastState = onEmptyBackStack()
            backStack.items.clear()
            mutableState.value = lastState
            mutableChange.value = NavigationResult(
                previousState = oldState,
                state = lastState,
                direction = NavigationDirection.NONE,
            )
        }
    }

    fun navigateBackTo(predicate: (ViewStateHolder) -> Boolean) {
        logD { "c548b67316f2200132901b8cedd17813c60986249e5e59b6d6db76b18b5f6753" }
        val oldState = mutableState.value
        // Picks the match nearest the top. For example, [A, B, C] with a predicate matching A
        // trims to [A]. A match already on top still emits a BACKWARD change.
        val targetState = backStack.items.indexOfLast { predicate(it) }
            .let { index ->
                if (index >= 0) {
                    while (backStack.items.size > index + 1) {
                        backStack.items.removeAt(backStack.items.lastIndex)
                    }
                    backStack.items.lastOrNull()
                } else {
                    null
                }
            }
        if (targetState != null) {
            logD { "a9692f556d8013cbee8899496b5497e081d50bb2c0a88d43b1f700370a838178${targetState.stateId}" }
            mutableState.value = targetState
            mutableChange.value = NavigationResult(
                previousState = oldState,
                state = targetState,
                direction = NavigationDirection.BACKWARD,
            )
        } else {
            // Thrown with the stack unchanged, since trimming happens only on a match.
            throw IllegalStateException(
                "ModuleNavigator.navigateBackTo: target state not found in back stack." +
                    " Indicates an error in navigation configuration."
            )
        }
    }

    fun setState(state: ViewStateHolder) = resetTo(state)

    /**
     * Leaves the stack empty without pushing the new state, so the next navigateBack goes to
     * onEmptyBackStack, while navigateTo starts a fresh history.
     */
    fun resetTo(state: ViewStateHolder) {
        logD { "0170acc2ede7238a6af4c0f62923452068f1ee50d190801cc8944dbc7ffdd8b1${state.stateId}" }
        val oldState = mutableState.value
        backStack.items.clear()
        mutableState.value = state
        mutableChange.value = NavigationResult(
            previousState = oldState,
            state = state,
            direction = NavigationDirection.NONE,
        )
    }

    /** Drops the back stack when the module's owner goes away; the current state stays readable. */
    fun release() {
        backStack.items.clear()
    }

    // Logs the message at debug level through HyperLogger, tagged with the calling class.
    private inline fun logD(message: () -> String?) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        val tag = callerTag()
        // The message lambda is evaluated here, and a null result is logged as "null ".
        MessageLogUtil.logMessage(builder.append(tag).append(" - "), message() ?: "null ", " ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                callerTag()
                message()
            }
        }
    }

    // Simple name of the calling class, cleaned by the tag pattern and cut to 23 characters before API 26.
    @Suppress("NOTHING_TO_INLINE")
    private inline fun callerTag(): String {
        // Keeps the part of the frame's class name after the last dot. If there is no frame or
        // class name, it falls back to this class's canonical name, then to "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: ModuleNavigator::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
