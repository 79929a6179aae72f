/*
 * Runs a one-shot update check after a crash, driven by a pending flag in key-value storage that
 * markPending sets. startIfPending checks on a background thread that this isn't a restart
 * process, the flag is set and a config parses. It then waits for the UI, checks on a background
 * thread, stages any update and clears the flag.
 */
package com.dordaren

import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking

/** Runs one deferred post-crash update check. */
internal class PostCrashUpdateCheck(
  private val getItem: (String) -> String?,
  private val setItem: (String, String?) -> Unit,
  private val whenUiShown: (() -> Unit) -> Unit,
  private val check: suspend (NativeCheckRequest) -> DordaRenUpdate?,
  private val isRestartProcess: () -> Boolean,
  private val background: (Runnable) -> Unit = defaultBackground,
) {
  private val started = AtomicBoolean(false)

  fun markPending() = setItem(PENDING_KEY, PENDING_VALUE)

  fun clearPending() = setItem(PENDING_KEY, null)

  fun startIfPending() {
    // This read is only a shortcut; the compareAndSet below admits a single caller, and failed
    // checks leave started false so later calls can retry.
    if (started.get()) return
    background(Runnable {
      if (isRestartProcess()) return@Runnable
      if (getItem(PENDING_KEY) != PENDING_VALUE) return@Runnable
      if (RecoveryCheckConfig.parse(getItem(RecoveryCheckConfig.KEY)) == null) {
        log("skipped no config")
        return@Runnable
      }
      if (!started.compareAndSet(false, true)) return@Runnable
      // The work is posted back to the background, so the blocking check never runs on the thread
      // that calls the whenUiShown callback.
      whenUiShown { background(Runnable { run() }) }
    })
  }

  private fun run() {
    // The config is read again here since it may have changed before the UI was shown.
    val config = RecoveryCheckConfig.parse(getItem(RecoveryCheckConfig.KEY)) ?: run {
      log("skipped no config")
      // This returns before the try, so the pending flag stays set.
      return
    }
    log("started")
    try {
      val update = runBlocking { check(config.toRequest()) } ?: run {
        log("no update")
        return
      }
      if (runBlocking { update.updateBundle() }) {
        log("staged ${update.id}")
      } else {
        log("skipped superseded")
      }
    } catch (e: Exception) {
      log("failed ${e.message ?: e.javaClass.simpleName}")
    } finally {
      // Clearing in finally covers success, no update and exceptions alike.
      setItem(PENDING_KEY, null)
    }
  }

  private fun log(status: String) {
    Log.i(TAG, "[$TAG] Post-crash update check: $status")
  }

  companion object {
    const val PENDING_KEY = "hot-updater/recovery-check-pending"
    private const val PENDING_VALUE = "1"
    private const val TAG = "DordaRenRecovery"
    /**
     * The single daemon thread runs tasks one at a time and doesn't keep the process alive.
     */
    private val executor: ExecutorService by lazy {
      Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "DordaRenPostCrashCheck").apply { isDaemon = true }
      }
    }
    private val defaultBackground: (Runnable) -> Unit = { executor.execute(it) }
  }
}
