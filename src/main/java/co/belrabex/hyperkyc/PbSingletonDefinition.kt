/*
 * Koin module that hands one shared CounterStore instance to every component that injects it.
 */
package co.belrabex.hyperkyc

import org.koin.dsl.module

internal val pbSingletonModule = module {
    single { CounterStore() }
}
