/*
 * Pairs an active selection with a stable one, either possibly null.
 */
package com.dordaren

internal class ActiveSelections(
  val activeSelection: PersistedSelection?,
  val stableSelection: PersistedSelection?,
)
