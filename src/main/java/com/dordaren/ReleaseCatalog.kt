package com.dordaren

/**
 * Value holder; equality compares every field, including both release lists.
 */
internal data class ReleaseCatalog(
    val schemaVersion: Int,
    val catalogId: String,
    val scopeKey: String,
    val generation: Long,
    val catalogHash: String,
    val fallbackPolicy: String,
    val releases: List<ReleaseCatalogDescriptor>,
    val rollbackReleases: List<ReleaseCatalogDescriptor>,
)
