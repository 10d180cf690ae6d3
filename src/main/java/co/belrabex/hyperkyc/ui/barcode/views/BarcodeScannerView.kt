package co.belrabex.hyperkyc.ui.barcode.views

import co.belrabex.hyperkyc.BarcodeScannerBinding
import co.belrabex.hyperkyc.BaseBindingScreen
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeUIState
import kotlinx.coroutines.launch

/**
 * View for barcode scanning.
 */
internal class BarcodeScannerView : BaseBindingScreen() {

  /**
   * Collects the view model's UI state and renders every emission.
   */
  private fun observeState() {
    observerScope.launch {
      viewModel.uiState.collect { state ->
        updateSkipButton(state)
      }
    }
  }

  private fun updateSkipButton(state: BarcodeUIState) {
    // Throws ClassCastException if the binding is of another type.
    val binding = binding as BarcodeScannerBinding
    // Runs on every emission, replacing the previous listener; the state is not read.
    binding.skipButton.setOnClickListener { SkipButtonHandler(this).invoke(it) }
  }
}
