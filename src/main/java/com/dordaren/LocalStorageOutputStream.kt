package com.dordaren

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

/**
 * An [output stream][OutputStream] for writing into local storage, that translates any
 * low-level [IOException] into a [LocalStorageException].
 *
 * Create one with [open].
 */
internal class LocalStorageOutputStream private constructor(
    private val output: OutputStream,
) : OutputStream() {
    companion object {
        /**
         * Creates an output stream for writing to [file].
         *
         * @param file the file to write to; it is overwritten if it already exists
         * @throws LocalStorageException if [file] cannot be opened for writing
         */
        fun open(file: File): LocalStorageOutputStream {
            return try {
                // FileOutputStream reports a file it cannot open or create as an IOException,
                // which is rewrapped below.
                LocalStorageOutputStream(FileOutputStream(file))
            } catch (e: LocalStorageException) {
                throw e
            } catch (e: IOException) {
                throw LocalStorageException(e)
            }
        }
    }

    override fun write(b: Int) {
        // LocalStorageException is itself an IOException, so it is rethrown before the general
        // catch to keep it from being wrapped twice; every override keeps this order.
        try {
            output.write(b)
        } catch (e: LocalStorageException) {
            throw e
        } catch (e: IOException) {
            throw LocalStorageException(e)
        }
    }

    override fun write(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ) {
        try {
            output.write(buffer, offset, length)
        } catch (e: LocalStorageException) {
            throw e
        } catch (e: IOException) {
            throw LocalStorageException(e)
        }
    }

    override fun flush() {
        try {
            output.flush()
        } catch (e: LocalStorageException) {
            throw e
        } catch (e: IOException) {
            throw LocalStorageException(e)
        }
    }

    /**
     * Closing is translated like writing, so callers handle one exception type for the whole
     * stream.
     */
    override fun close() {
        try {
            output.close()
        } catch (e: LocalStorageException) {
            throw e
        } catch (e: IOException) {
            throw LocalStorageException(e)
        }
    }
}
