/*
 * Delegates to the checker's transport and queues onHttpResponse for each response, including
 * failed ones that carry a response, then rethrows the underlying cause.
 */
package com.dordaren

internal class RecordingUpdateCheckTransport(
    private val checker: NativeUpdateChecker,
) : UpdateCheckTransport {
    override suspend fun get(request: UpdateCheckRequest): UpdateCheckResponse =
        try {
            checker.transport.get(request).also {
                checker.queueHttpResponse(request, it)
            }
        } catch (error: UpdateResponseBodyException) {
            checker.queueHttpResponse(request, error.response)
            throw error.cause
        }
}
