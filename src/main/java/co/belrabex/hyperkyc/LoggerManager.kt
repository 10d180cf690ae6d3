package co.belrabex.hyperkyc

import android.app.Activity

/** Per-screen logger handle that ErrorDialogHelper resolves from Koin with its activity. */
internal class LoggerManager(val activity: Activity)
