package com.dordaren

import android.app.Activity

/**
 * Reports the full-screen decor roots attached under an activity's window.
 */
fun interface DordaRenDecorRoots {

  /**
   * @param activity the activity whose window is inspected
   * @return the decor roots under that window. [Root.sourceURL] is the bundle
   *   that booted the root, or null when it is not known.
   */
  fun rootsIn(activity: Activity): List<Root>

  /**
   * One decor root of the window: its [rootTag], the [sourceURL] of the bundle
   * that booted it, and an optional [runtime] object tied to it.
   */
  data class Root(val rootTag: Int, val sourceURL: String?, val runtime: Any? = null)
}
