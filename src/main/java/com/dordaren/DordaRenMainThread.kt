/*
 * Posts work to the main Looper through a fresh Handler per call, from any thread; isCurrent tells
 * whether the caller already runs on that Looper.
 */
package com.dordaren

import android.os.Handler
import android.os.Looper

/** Runs work on the main Looper. */
object DordaRenMainThread {
    fun isCurrent(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    fun postDelayed(
        action: () -> Unit,
        delayMillis: Long,
    ) {
        Handler(Looper.getMainLooper()).postDelayed(action, delayMillis)
    }
}
