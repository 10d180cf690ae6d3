package co.belrabex.hyperkyc

/**
 * Queue of analytics events: handleMap adds one and returns how many are pending; handleBlock
 * hands the pending events to block and keeps them when it fails.
 */
internal interface EventQueue {
    suspend fun handleMap(map: Map<String, Any?>): Int
    suspend fun handleBlock(block: suspend (List<Map<String, Any?>>) -> Result<Unit>)
}
