package co.belrabex.hyperkyc

/** What a back press inside a native module screen does (see [BackPressCallback]). */
interface BackNavigator {
    fun goBack()
}
