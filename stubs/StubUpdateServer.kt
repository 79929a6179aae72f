/*
 * Stand-in for the update server, which cannot be had here. It serves, on 127.0.0.1, what the
 * library asks of one: release catalogs computed from a folder's bundles.json, artifact answers,
 * and the <id>.zip archives in that folder. It is for tests and the example, not for shipping.
 */
package com.dordaren.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class StubUpdateServer(private val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseURL: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.rawPath.trim('/').split('/')
        when {
            parts.size == 5 && parts[0] == "release-catalogs" && parts[2] == "android" ->
                catalog(parts[1], parts[3], decode(parts[4]))?.let { send(exchange, 200, it.toString()) }
                    ?: send(exchange, 404, "no catalog")
            parts.size == 3 && parts[0] == "artifacts" && parts[1] == "android" -> {
                val id = decode(parts[2])
                if (bundles().none { it.getString("id") == id }) {
                    send(exchange, 404, "no bundle")
                } else {
                    send(exchange, 200, JSONObject().put("archiveUrl", "$baseURL/bundles/$id.zip").toString())
                }
            }
            parts.size == 2 && parts[0] == "bundles" -> {
                val file = File(root, decode(parts[1]))
                if (file.isFile && file.parentFile == root) send(exchange, 200, file.readBytes()) else send(exchange, 404, "no archive")
            }
            else -> send(exchange, 404, "not found")
        }
    }

    /** The catalog of one scope, or null when no bundle of bundles.json is in it. */
    private fun catalog(
        strategy: String,
        channelKey: String,
        runtimeVersion: String,
    ): JSONObject? {
        val channel = decode(channelKey)
        val inScope =
            bundles().filter {
                it.getString("channel") == channel &&
                    when (strategy) {
                        "app-version" -> it.optString("targetAppVersion") in listOf("*", runtimeVersion)
                        "fingerprint" -> it.optString("fingerprintHash") == runtimeVersion
                        else -> false
                    }
            }.sortedByDescending { it.getString("id") }
        if (inScope.isEmpty()) return null
        val releases = JSONArray(inScope.filter { it.optBoolean("enabled", true) }.map(::release))
        val scopeKey =
            if (strategy == "app-version") "app-version/android/$channelKey" else "fingerprint/android/$channelKey/$runtimeVersion"
        return JSONObject()
            .put("schemaVersion", 1)
            .put("catalogId", "$strategy/android/$channelKey/$runtimeVersion")
            .put("scopeKey", scopeKey)
            .put("generation", index().optLong("generation", 1))
            .put("catalogHash", sha256(releases.toString()))
            .put("fallbackPolicy", "BUILTIN")
            .put("releases", releases)
            .put("rollbackReleases", JSONArray(inScope.filter { !it.optBoolean("enabled", true) }.map(::release)))
    }

    private fun release(bundle: JSONObject): JSONObject =
        JSONObject()
            .put("releaseId", bundle.getString("id"))
            .put("kind", "RELEASE")
            .put("bundleId", bundle.getString("id"))
            .put("rolloutCohortCount", bundle.optInt("rolloutCohortCount", 1000))
            .put("targetCohorts", bundle.optJSONArray("targetCohorts") ?: JSONArray())
            .put("shouldForceUpdate", bundle.optBoolean("shouldForceUpdate", false))
            .put("message", bundle.opt("message") ?: JSONObject.NULL)

    private fun index() = JSONObject(File(root, "bundles.json").readText())

    private fun bundles(): List<JSONObject> = index().getJSONArray("bundles").let { all -> List(all.length()) { all.getJSONObject(it) } }

    private fun decode(value: String) = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")

    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun send(
        exchange: HttpExchange,
        status: Int,
        body: String,
    ) = send(exchange, status, body.toByteArray())

    private fun send(
        exchange: HttpExchange,
        status: Int,
        body: ByteArray,
    ) {
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
