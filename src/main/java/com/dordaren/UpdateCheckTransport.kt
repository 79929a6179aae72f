/*
 * Performs the plain GET requests of an update check with OkHttp on the IO dispatcher, and returns
 * the status, reason text, headers and body as strings. A failure while reading the body is
 * wrapped, so callers still get the status and headers that arrived. Failures before any response
 * surface as the IOException OkHttp throws.
 */
package com.dordaren

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request

/** Sends the GET requests of an update check. */
internal interface UpdateCheckTransport {
    suspend fun get(request: UpdateCheckRequest): UpdateCheckResponse
}

internal class UpdateCheckRequest(
    val url: String,
    val headers: Map<String, String>,
    val timeoutMillis: Long,
    val resource: String,
)

internal class UpdateCheckResponse(
    val status: Int,
    val statusText: String,
    val headers: Map<String, String>,
    val body: String?,
)

/** The status arrived but the body could not be read. */
internal class UpdateResponseBodyException(
    val response: UpdateCheckResponse,
    override val cause: IOException,
) : IOException(cause.message, cause)

internal class OkHttpUpdateCheckTransport(
    private val client: OkHttpClient = OkHttpClient(),
) : UpdateCheckTransport {
    override suspend fun get(request: UpdateCheckRequest): UpdateCheckResponse =
        withContext(Dispatchers.IO) {
            // Each request derives a client from the shared one with its own call timeout, which
            // covers the whole call from connecting to reading the body. newBuilder keeps the
            // shared connection pool.
            val call =
                client.newBuilder()
                    .callTimeout(request.timeoutMillis, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(Request.Builder().url(request.url).headers(request.headers.toHeaders()).get().build())
            // use closes the response, and its body with it, on every path, including when the
            // body error is thrown.
            call.execute().use { response ->
                val headers = response.headers.toMap()
                val body =
                    try {
                        response.body?.string()
                    } catch (error: IOException) {
                        // A status has already arrived, so it travels with a null body for the
                        // caller to report.
                        throw UpdateResponseBodyException(
                            UpdateCheckResponse(response.code, response.message, headers, null),
                            error,
                        )
                    }
                UpdateCheckResponse(response.code, response.message, headers, body)
            }
        }
}
