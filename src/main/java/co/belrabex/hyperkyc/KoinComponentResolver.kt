package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.core.di.HKKoinComponent

/**
 * Supplies an HKKoinComponent when invoked as a no-argument function.
 */
class KoinComponentResolver : () -> HKKoinComponent {
    override fun invoke(): HKKoinComponent = null as HKKoinComponent
}
