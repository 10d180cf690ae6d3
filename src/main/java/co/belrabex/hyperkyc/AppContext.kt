/*
 * Holds one process-wide Context; reading it before assignment throws.
 */
package co.belrabex.hyperkyc

import android.content.Context

object AppContext {
    lateinit var appCtx: Context
}
