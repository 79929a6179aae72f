/*
 * Adapts a ProgressFanout into the plain progress callback staging expects.
 */
package com.dordaren

internal class ProgressReporter(private val fanout: ProgressFanout) : (Double) -> Unit {
    override fun invoke(progress: Double) = fanout.report(progress)
}
