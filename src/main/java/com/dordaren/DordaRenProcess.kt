/*
 * Tells whether the current process name ends with the :dordaren_restart suffix; the context
 * argument is not read.
 */
package com.dordaren

import android.app.Application
import android.content.Context

internal object DordaRenProcess {
    private const val RESTART_PROCESS_SUFFIX = ":dordaren_restart"

    @Suppress("UNUSED_PARAMETER")
    fun isRestartProcess(context: Context): Boolean = Application.getProcessName().orEmpty().endsWith(RESTART_PROCESS_SUFFIX)
}
