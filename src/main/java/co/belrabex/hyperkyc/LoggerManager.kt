package co.belrabex.hyperkyc

import android.app.Activity

/** Per-screen logger handle that HKBaseActivity resolves from Koin with its activity. */
internal class LoggerManager(val activity: Activity)
