package com.dordaren

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

internal class ProgressFanout {
  private val listeners = CopyOnWriteArrayList<(Double) -> Unit>()
  /**
   * Starts below zero so a first report of 0.0 passes: 0.0 - (-1.0) = 1.0.
   */
  private var lastReported = -1.0

  fun add(listener: (Double) -> Unit) {
    listeners.add(listener)
  }

  fun remove(listener: (Double) -> Unit) {
    listeners.remove(listener)
  }

  fun report(progress: Double) {
    // NaN is dropped first because coerceIn would leave it as NaN.
    if (progress.isNaN()) return
    val clamped = progress.coerceIn(0.0, 1.0)
    synchronized(this) {
      // Drop regressions and trivial (<1%) deltas so listeners aren't flooded; a final 1.0
      // still passes even after a small delta.
      if (clamped <= lastReported || (clamped < 1.0 && clamped - lastReported < 0.01)) return
      lastReported = clamped
    }
    // Listeners are called outside the lock, and one listener throwing doesn't stop the rest.
    listeners.forEach { listener ->
      // Skip listeners removed while iterating the snapshot.
      if (!listeners.contains(listener)) return@forEach
      try {
        listener.invoke(clamped)
      } catch (e: Exception) {
        Log.w("DordaRenCheck", "A progress listener threw", e)
      }
    }
  }
}
