package com.dordaren

import java.io.IOException

/**
 * Signals that reading from or writing to local storage failed.
 *
 * @property message a description of the failure taken from the underlying [cause]
 */
class LocalStorageException(cause: IOException) : IOException(cause.message, cause)
