/*
 * Holds the position, distance, centre and optional button details of one selfie click.
 */
package co.belrabex.hyperkyc

data class SelfieClick(
    val x: Int,
    val y: Int,
    val distance: Int,
    val centerX: Int,
    val centerY: Int,
    val captureButtonClicked: Boolean?,
    val buttonType: String?
)
