package co.belrabex.hyperkyc

/** Which consent call failed: fetching the consent config or saving the user's answer. */
enum class ConsentErrorType { CONFIG_FETCH, SAVE }
