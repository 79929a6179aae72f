/*
 * Declares the release catalog data and trims strings the way JavaScript's String.prototype.trim
 * does.
 */
package com.dordaren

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

fun String.trimJsWhitespace(): String {
  var startIndex = 0
  var endIndex = length - 1

  while (startIndex <= endIndex && isJsWhitespace(this[startIndex])) {
    startIndex += 1
  }

  /**
   * Stopping at startIndex keeps the two ends from crossing, so an all-whitespace string leaves
   * endIndex = startIndex - 1 and yields an empty string; for " a " start and end both become 1,
   * giving "a".
   */
  while (endIndex >= startIndex && isJsWhitespace(this[endIndex])) {
    endIndex -= 1
  }

  return substring(startIndex, endIndex + 1)
}

// Characters that JavaScript's String.prototype.trim removes.
fun isJsWhitespace(character: Char): Boolean {
  return character.code in 0x09..0x0D ||
    character == '\u0020' ||
    character == '\u00A0' ||
    character == '\u1680' ||
    character.code in 0x2000..0x200A ||
    character == '\u2028' ||
    character == '\u2029' ||
    character == '\u202F' ||
    character == '\u205F' ||
    character == '\u3000' ||
    character == '\uFEFF'
}
