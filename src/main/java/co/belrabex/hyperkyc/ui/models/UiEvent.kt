/*
 * Sealed set of UI events requesting forward or backward flow navigation.
 */
package co.belrabex.hyperkyc.ui.models

internal sealed class UiEvent {
    object FlowForward : UiEvent()
    object FlowBack : UiEvent()
}
