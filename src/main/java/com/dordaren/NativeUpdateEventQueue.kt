/*
 * Keeps named native update events as one JSON array in storage reached only through the injected
 * getItem and setItem. add stamps each event with time and build and caps each name at
 * MAX_EVENTS_PER_NAME, remove drops one name, and take returns and clears the queue. All three
 * hold a lock shared by every instance.
 */
package com.dordaren

import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable queue of native update events, stored as a JSON array under [STORAGE_KEY].
 *
 * Every read-modify-write of the stored array is serialized through a shared lock.
 */
internal class NativeUpdateEventQueue(
  private val getItem: (String) -> String?,
  private val setItem: (String, String?) -> Unit,
  private val build: () -> String,
  private val clock: () -> Long = System::currentTimeMillis,
) {
  fun add(name: String, payload: JSONObject, eventBuild: String? = null) {
    synchronized(lock) {
      val events = read() ?: JSONArray()
      events.put(
        JSONObject()
          .put("name", name)
          .put("payload", payload)
          .put("occurredAt", clock())
          .put("build", eventBuild ?: build()),
      )
      var count = 0
      for (i in 0 until events.length()) {
        if (nameAt(events, i) == name) count++
      }
      // Drop the oldest events with this name until the per-name limit holds.
      var i = 0
      while (count > MAX_EVENTS_PER_NAME && i < events.length()) {
        if (nameAt(events, i) == name) {
          // i is not advanced after a removal, because the next element shifts into index i. With
          // 21 events of one name, only the earliest of them is dropped.
          events.remove(i)
          count--
          continue
        }
        i++
      }
      setItem(STORAGE_KEY, events.toString())
    }
  }

  fun remove(name: String) {
    synchronized(lock) {
      val events = read() ?: return@synchronized
      val remaining = JSONArray()
      for (i in 0 until events.length()) {
        if (nameAt(events, i) != name) remaining.put(events.get(i))
      }
      setItem(STORAGE_KEY, if (remaining.length() == 0) null else remaining.toString())
    }
  }

  fun take(): String? {
    synchronized(lock) {
      if (getItem(STORAGE_KEY) == null) return null
      val events = read()
      // Storage is cleared before filtering, so events whose build differs from the current build
      // are discarded rather than kept for later.
      setItem(STORAGE_KEY, null)
      val current = build()
      val matching = JSONArray()
      if (events != null) {
        for (i in 0 until events.length()) {
          val event = events.optJSONObject(i) ?: continue
          if (event.optString("build") == current) matching.put(event)
        }
      }
      return if (matching.length() > 0) matching.toString() else null
    }
  }

  private fun read(): JSONArray? {
    val raw = getItem(STORAGE_KEY) ?: return null
    return try {
      JSONArray(raw)
    } catch (error: Exception) {
      // Unparseable stored text reads as null, so add then starts a new array and overwrites it.
      null
    }
  }

  private fun nameAt(events: JSONArray, index: Int): String? = events.optJSONObject(index)?.optString("name")

  companion object {
    const val STORAGE_KEY = "hot-updater/native-update-events"
    const val MAX_EVENTS_PER_NAME = 20
    private val lock = Any()

    // A null appVersion becomes empty, so (null, "b1", cohort) gives "|b1|" followed by the
    // normalized cohort.
    fun buildOf(appVersion: String?, minBundleId: String, cohort: String): String =
      "${appVersion ?: ""}|$minBundleId|${ReleaseSelector.normalizeCohortValue(cohort)}"
  }
}
