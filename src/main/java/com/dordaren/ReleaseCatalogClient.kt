package com.dordaren

import java.util.Locale

fun effectiveHeaders(headers: Map<String, String>): Map<String, String> {
  // Locale.ROOT keeps casing locale-independent; keys differing only by case collapse, last wins.
  return headers.mapKeys { (key, _) -> key.lowercase(Locale.ROOT) }
}
