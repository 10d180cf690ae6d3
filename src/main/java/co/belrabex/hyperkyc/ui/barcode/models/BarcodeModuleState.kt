package co.belrabex.hyperkyc.ui.barcode.models

import co.belrabex.hyperkyc.BarcodeError
import co.belrabex.hyperkyc.SdkMarker
import co.belrabex.hyperkyc.ViewStateHolder

/**
 * Represents the active navigation state of the barcode UI module.
 *
 * This is the master state holder that tracks which screen is currently visible.
 */
sealed class BarcodeModuleState : ViewStateHolder {

    /**
     * The id comes from the subclass name alone, so every instance of a subclass shares one id
     * whatever its fields hold; two Scanning states with different titles both report "Scanning".
     */
    override val stateId: String
        get() = this::class.java.simpleName

    /** Whether this state renders a Composable view. */
    abstract override fun hasView(): Boolean

    /**
     * State indicating camera permission is required.
     */
    data class RequestPermission(val nonce: Int = 0) : BarcodeModuleState() {
        /**
         * Data class equality includes nonce, so a RequestPermission with a new nonce is not equal
         * to the previous one, while its stateId stays the same.
         */
        override fun hasView() = false
    }

    /**
     * State indicating the barcode scanner screen is active.
     *
     * @property title Screen title text
     * @property subtitle Subtitle text
     * @property skipText Skip button text
     */

    data class Scanning(
        val title: String,
        val subtitle: String,
        val skipText: String,
    ) : BarcodeModuleState() {
        override fun hasView() = true
    }

    /**
     * The barcode module pre-flight instructions screen.
     *
     * @property title Title of the instructions screen.
     * @property subtitle Subtitle of the instructions screen.
     * @property buttonText Text for the action button.
     * @property animationUrl URL for the instruction animation.
     */
    data class Instructions(
        val title: String,
        val subtitle: String,
        val buttonText: String,
        val animationUrl: String? = null,
    ) : BarcodeModuleState() {
        override fun hasView() = true
    }

    /**
     * A fatal error occurred in the barcode module flow.
     */
    data class Failed(val error: BarcodeError) : BarcodeModuleState(), SdkMarker {
        /**
         * Like RequestPermission, Failed renders no Composable.
         */
        override fun hasView() = false
    }
}
