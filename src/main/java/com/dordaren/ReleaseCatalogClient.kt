/*
 * Fetches release catalogs and artifact locations from the update server through the injected
 * transport and parses the JSON bodies. Both public methods go through the private get, which
 * lowercases header names and turns non-2xx statuses or missing bodies into exceptions; only the
 * catalog fetch lets a 404 become null.
 */
package com.dordaren

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

fun effectiveHeaders(headers: Map<String, String>): Map<String, String> {
  // Header names become lowercase with the root locale; if two names differ only by case, the
  // later entry's value wins, so "Accept" and "accept" collapse to one header.
  return headers.mapKeys { (key, _) -> key.lowercase(Locale.ROOT) }
}

/** Where the files of a bundle can be fetched from, as the update server answers. */
internal class ResolvedArtifact(
  val manifestUrl: String?,
  val manifestFileHash: String?,
  val assets: Map<String, String>,
  val archiveUrl: String?,
  val filesUrl: String?,
)

/** Reads release catalogs and artifacts from the update server. */
internal class ReleaseCatalogClient(
  private val state: UpdateCheckState,
  private val transport: UpdateCheckTransport,
) {
  /** The catalog at [url], or null when the server has none (404). */
  @Suppress("UNUSED_PARAMETER")
  suspend fun fetchReleaseCatalog(
    baseURL: String,
    url: String,
    expectedScope: ReleaseCatalogScope,
    requestHeaders: Map<String, String>,
    timeoutMillis: Long,
  ): ReleaseCatalog? {
    val body = get(url, requestHeaders, timeoutMillis, "catalog", allowMissing = true) ?: return null
    val json = JSONObject(body)
    // getInt throws a JSONException when schemaVersion is absent, and only version 1 is accepted,
    // so a version 2 catalog fails even if its other fields would parse.
    val schemaVersion = json.getInt("schemaVersion")
    if (schemaVersion != 1) {
      throw InvalidUpdateResponseException("Unsupported release catalog schemaVersion $schemaVersion")
    }
    return ReleaseCatalog(
      schemaVersion = schemaVersion,
      catalogId = json.getString("catalogId"),
      scopeKey = json.getString("scopeKey"),
      generation = json.getLong("generation"),
      catalogHash = json.getString("catalogHash"),
      fallbackPolicy = json.getString("fallbackPolicy"),
      releases = descriptors(json.optJSONArray("releases")),
      rollbackReleases = descriptors(json.optJSONArray("rollbackReleases")),
    )
  }

  suspend fun resolveArtifact(
    baseURL: String,
    currentBundleId: String,
    desiredBundleId: String,
    requestHeaders: Map<String, String>,
    timeoutMillis: Long,
  ): ResolvedArtifact {
    val url = "$baseURL/artifacts/android/${encodeURIComponent(desiredBundleId)}" +
      "?from=${encodeURIComponent(currentBundleId)}"
    // allowMissing is false, so get either returns a body or throws, and the non-null assertion
    // cannot fail.
    val json = JSONObject(get(url, requestHeaders, timeoutMillis, "artifact", allowMissing = false)!!)
    // Each key of assets maps to its string value; when the object is absent the map is empty.
    val assets = json.optJSONObject("assets")
    return ResolvedArtifact(
      manifestUrl = json.optNullableString("manifestUrl"),
      manifestFileHash = json.optNullableString("manifestFileHash"),
      assets = assets?.keys()?.asSequence()?.associateWith { assets.getString(it) }.orEmpty(),
      archiveUrl = json.optNullableString("archiveUrl"),
      filesUrl = json.optNullableString("filesUrl"),
    )
  }

  private suspend fun get(
    url: String,
    requestHeaders: Map<String, String>,
    timeoutMillis: Long,
    resource: String,
    allowMissing: Boolean,
  ): String? {
    val response = transport.get(UpdateCheckRequest(url, effectiveHeaders(requestHeaders), timeoutMillis, resource))
    // The 404 check comes before the range check, so with allowMissing false a 404 throws
    // UpdateHttpException(404) like any other non-2xx status.
    if (allowMissing && response.status == 404) return null
    if (response.status !in 200..299) throw UpdateHttpException(response.status)
    return response.body ?: throw InvalidUpdateResponseException("Empty $resource response")
  }

  /**
   * An absent array counts as length 0, so the mapped range is empty and the non-null assertion on
   * array is never evaluated.
   */
  private fun descriptors(array: JSONArray?): List<ReleaseCatalogDescriptor> =
    (0 until (array?.length() ?: 0)).map { index ->
      val release = array!!.getJSONObject(index)
      // A missing targetCohorts array likewise gives an empty list, while a missing
      // rolloutCohortCount falls back to ReleaseSelector.FULL_ROLLOUT and shouldForceUpdate to
      // false.
      val cohorts = release.optJSONArray("targetCohorts")
      ReleaseCatalogDescriptor(
        releaseId = release.getString("releaseId"),
        kind = release.getString("kind"),
        bundleId = release.optNullableString("bundleId"),
        rolloutCohortCount = release.optInt("rolloutCohortCount", ReleaseSelector.FULL_ROLLOUT),
        targetCohorts = (0 until (cohorts?.length() ?: 0)).map { cohorts!!.getString(it) },
        shouldForceUpdate = release.optBoolean("shouldForceUpdate", false),
        message = release.optNullableString("message"),
      )
    }
}
