/*
 * Interface that looks up runtimes by root tag or by activity, each reported as its bundle's
 * source URL and runtime object.
 */
package com.dordaren

import android.app.Activity

/** Finds the runtimes behind root tags and activities. */
interface DordaRenRuntimeRoots {
    fun runtimeOfRootTag(rootTag: Int): Runtime?

    fun runtimesShownIn(activity: Activity): List<Runtime>

    /** A runtime: the [sourceURL] of its bundle and the runtime object itself. */
    data class Runtime(val sourceURL: String?, val runtime: Any?)
}
