/*
 * Builds Koin parameters from the owner's theme UI config.
 */
package co.belrabex.hyperkyc

import org.koin.core.parameter.parametersOf

internal class ParametersLambda(
  private val owner: HKBaseActivity,
) : () -> Any {
  override fun invoke(): Any {
    // Reading the lazy value initializes the theme on first use.
    val value = owner.themeLazy.value
    return parametersOf(value.uiConfig)
  }
}
