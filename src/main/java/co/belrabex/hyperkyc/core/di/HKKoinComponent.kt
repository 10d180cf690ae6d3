package co.belrabex.hyperkyc.core.di

/** The SDK's Koin component under the name KoinComponentResolver / KoinComponentCastLambda use. */
typealias HKKoinComponent = co.belrabex.hyperkyc.KoinComponentHolder
