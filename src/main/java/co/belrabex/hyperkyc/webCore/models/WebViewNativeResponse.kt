package co.belrabex.hyperkyc.webCore.models

/**
 * Common type of the native modules' results. The activity hands one to the page as Gson JSON
 * through `window.nativeModuleResultCallback(...)`; Gson writes the fields of the runtime subtype.
 */
interface WebViewNativeResponse
