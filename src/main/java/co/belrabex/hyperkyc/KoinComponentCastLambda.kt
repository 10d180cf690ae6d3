package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.core.di.HKKoinComponent

internal class KoinComponentCastLambda : () -> HKKoinComponent {
    override fun invoke(): HKKoinComponent = null as HKKoinComponent
}
