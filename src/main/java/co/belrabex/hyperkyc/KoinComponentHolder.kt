/*
 * Marker interface exposing Koin lookups through KoinComponent, adding nothing else.
 */
package co.belrabex.hyperkyc

import org.koin.core.component.KoinComponent

interface KoinComponentHolder : KoinComponent
