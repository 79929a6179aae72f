/*
 * Holds one release entry parsed from a catalog's releases or rollbackReleases array.
 */
package com.dordaren

data class ReleaseCatalogDescriptor(
  val releaseId: String,
  val kind: String,
  val bundleId: String?,
  val rolloutCohortCount: Int,
  val targetCohorts: List<String>,
  val shouldForceUpdate: Boolean,
  val message: String?,
)
