package co.belrabex.hyperkyc

import co.belrabex.hyperkyc.core.models.RemoteConfig

/** The remote config under the name SingleRcDefinition (= AppModule's `single { RemoteConfig() }`) and KoinSingletonProvider use. */
typealias KoinService = RemoteConfig
