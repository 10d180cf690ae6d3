/*
 * Keeps the generic Map<String, Any> type, which class literals erase, for Gson.
 */
package co.belrabex.hyperkyc.webCore.ui

import com.google.gson.reflect.TypeToken

class LogAnalyticsTypeToken : TypeToken<Map<String, Any>>()
