/*
 * Pairs a new view state with its navigation direction and optional prior state.
 */
package co.belrabex.hyperkyc

data class NavigationResult<T : ViewStateHolder>(
    val state: T,
    val direction: NavigationDirection,
    val previousState: T?
)
