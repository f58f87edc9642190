/*
 * Runs a JDK HttpServer on a free loopback port. It logs the headers of each request and answers
 * known paths either in full or from the start of a Range.
 */
package com.obvoza.cmtv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

/** Serves [files] on 127.0.0.1 with Range support, [slowly] in small timed chunks; anything else is 404. */
class FileServer(private val files: Map<String, ByteArray>, private val slowly: Boolean = false) : AutoCloseable {
    /** Each request's path with its Range, Referer and User-Agent headers. */
    val requests: MutableList<Map<String, String?>> = Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 lets the system pick a free port, and url reads the chosen port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val range = exchange.requestHeaders.getFirst("Range")
            requests += mapOf("path" to path, "Range" to range, "Referer" to exchange.requestHeaders.getFirst("Referer"),
                "User-Agent" to exchange.requestHeaders.getFirst("User-Agent"))
            val body = files[path]
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
                return@createContext
            }
            // Only the start of the range is read. For bytes=8192- on a 600 000-byte file, from is
            // 8192, Content-Range reads bytes 8192-599999/600000, and 591 808 bytes are sent.
            val from = range?.removePrefix("bytes=")?.substringBefore('-')?.toInt() ?: 0
            if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            exchange.sendResponseHeaders(if (range != null) 206 else 200, (body.size - from).toLong())
            // A client that stops reading partway through the body, as a paused or cancelled
            // download does, makes the write throw. runCatching keeps that inside the handler, so
            // the exchange is still closed.
            runCatching {
                exchange.responseBody.use { out ->
                    for (start in from until body.size step CHUNK) {
                        out.write(body, start, minOf(CHUNK, body.size - start))
                        if (slowly) Thread.sleep(20)
                    }
                }
            }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Stops at once, without waiting for open exchanges.
     */
    override fun close() = server.stop(0)

    private companion object {
        const val CHUNK = 8 * 1024
    }
}
