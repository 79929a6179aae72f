package com.dordaren

/** Invalid update response. */
internal class InvalidUpdateResponseException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
