package com.dordaren

import android.content.Context
import java.io.File

/**
 * Shared "no-backup" file storage.
 *
 * Files are placed under `Context.getNoBackupFilesDir()`, which is excluded from automatic backups.
 */
internal object NoBackupStorage {
  /**
   * This subdirectory is only named here; file() creates neither it nor the file.
   */
  private const val DIRECTORY_NAME = "hot-updater"

  /**
   * Resolves `no_backup/<DIRECTORY_NAME>/<name>`.
   */
  fun file(context: Context, name: String): File = File(File(context.noBackupFilesDir, DIRECTORY_NAME), name)
}
