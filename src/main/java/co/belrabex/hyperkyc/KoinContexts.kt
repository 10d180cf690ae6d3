package co.belrabex.hyperkyc

import org.koin.core.Koin

/** Other names the modules use for the SDK's own Koin component and container (KoinInstance). */
typealias SdkKoinComponent = KoinComponentHolder

typealias IsolatedKoinComponent = KoinComponentHolder

object SdkKoinContext {
    val koin: Koin get() = KoinInstance.koin
}

object IsolatedKoinContext {
    val koin: Koin get() = KoinInstance.koin
}
