package com.dordaren

// Holds the generations of roots whose owner is not known yet. A hold is resolved
// once a runtime registers and the root's owner can be found, crediting the
// generation bound to that owner. A hold that is still pending after HOLD_MS
// credits its "main" generation instead, at most once.
class DordaRenHeldContent(
  private val mainThread: DordaRenMainThread,
  private val clock: () -> Long,
  private val resolve: (Int) -> DordaRenRootOwner?,
  private val credit: (String, Long) -> Unit
) {

  private class Held(
    val rootTag: Int,
    val heldAt: Long,
    val generations: Map<String, Long>,
    var creditedToMain: Boolean = false
  )

  private val held = ArrayList<Held>()

  fun hold(rootTag: Int, generations: Map<String, Long>) {
    val evicted = synchronized(this) {
      if (held.any { it.rootTag == rootTag }) return // already held
      held.add(Held(rootTag, clock(), generations))
      // FIFO cap: the oldest hold is dropped and, unless main already got it, credits main now.
      if (held.size > MAX_HELD) held.removeAt(0).takeIf { !it.creditedToMain } else null
    }
    evicted?.generations?.get("main")?.let { credit("main", it) }
    /**
     * Every new hold schedules its own expiry check, so each entry gets a pass at HOLD_MS. A
     * duplicate rootTag returned above and schedules nothing.
     */
    mainThread.postDelayed({ creditExpiredToMain() }, HOLD_MS)
  }

  fun runtimeRegistered() {
    // Resolution always runs on the main thread.
    if (mainThread.isCurrent()) {
      resolveHeld()
      return
    }
    mainThread.post(::resolveHeld)
  }

  fun resolveHeld() {
    val toResolve = synchronized(this) {
      if (held.isEmpty()) return
      // Works on a snapshot so resolve and credit run outside the lock.
      held.toList()
    }

    for (entry in toResolve) {
      // No owner yet: the hold stays until a later registration or eviction.
      val owner = resolve(entry.rootTag) ?: continue
      val instanceName = owner.instanceName
      val generation = owner.boundTo(entry.generations)[instanceName]
      val creditMain = instanceName == "main" && entry.creditedToMain
      // The hold is dropped even when the owner's generation is null, and then nothing is
      // credited.
      synchronized(this) { held.remove(entry) }
      // An expired hold already credited main; main is not credited a second time.
      if (generation != null && !creditMain) credit(instanceName, generation)
    }
  }

  // Credits main for every hold older than HOLD_MS that has not credited it yet.
  fun creditExpiredToMain() {
    val now = clock()
    // The flag is set under the lock, so overlapping expiry passes credit each hold to main only
    // once.
    val expired = synchronized(this) {
      held.filter { !it.creditedToMain && now - it.heldAt >= HOLD_MS }
        .onEach { it.creditedToMain = true }
    }
    for (entry in expired) {
      entry.generations["main"]?.let { credit("main", it) }
    }
  }

  companion object {
    const val HOLD_MS: Long = 10_000
    private const val MAX_HELD = 1_024
  }
}
