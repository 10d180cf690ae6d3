/*
 * Interface that adds no members to ViewStateHolder; its nested Holder class is empty.
 */
package co.belrabex.hyperkyc

interface SdkMarker : ViewStateHolder {
    class Holder
}
