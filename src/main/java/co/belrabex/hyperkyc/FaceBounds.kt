/*
 * Holds a face's left, top, right and bottom edge coordinates.
 */
package co.belrabex.hyperkyc

data class FaceBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
