package co.belrabex.hyperkyc.core.analytics

import com.google.gson.reflect.TypeToken

/** The type token class to capture the intermediate generic params. */
internal class EventsListTypeToken : TypeToken<List<Map<String, Any>>>()
