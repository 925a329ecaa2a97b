/*
 * Checks how toResult maps replies, and what the send helpers emit for each status, against a JDK
 * HttpServer on a free local port.
 */
package io.github.evrimex.plugin.gradle.pgyer.http

import com.sun.net.httpserver.HttpServer
import io.github.evrimex.plugin.gradle.pgyer.Data
import java.io.IOException
import java.net.InetSocketAddress
import java.net.http.HttpRequest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ResponseTest {
    @Test
    fun `200 and 204 succeed, other codes and exceptions fail`() = runBlocking {
        // Only 200 and 204 succeed; the 403 fails with its code and message joined, as "code=403,
        // message=denied".
        val results = flowOf(Response(200, "", "a"), Response(204, "", "b"), Response(403, "denied", "x"))
            .toResult().toList()
        assertEquals(listOf("a", "b"), results.take(2).map { it.getOrThrow() })
        assertEquals("code=403, message=denied", results[2].exceptionOrNull()!!.message)
        val down = IOException("down")
        // An exception thrown upstream comes out as one failure element, not as a thrown
        // exception.
        assertEquals(listOf(Result.failure<String>(down)), flow<Response<String>> { throw down }.toResult().toList())
    }

    @Test
    fun `uploadFlow and sendWithBodyFlow decode a 200 body and pass on other statuses`() = runBlocking {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val (code, text) = if (ex.requestURI.path == "/ok") 200 to """{"key":"k.apk","endpoint":"e","params":{"a":"b"}}"""
            else 403 to "denied"
            ex.sendResponseHeaders(code, text.length.toLong())
            ex.responseBody.use { it.write(text.toByteArray()) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        // Collected as Any? because on 200 uploadFlow emits the decoded body itself, not a
        // Response.
        val replies = flow<Any?> {
            uploadFlow<Data>(HttpRequest.newBuilder(), "$base/ok")
            uploadFlow<String>(HttpRequest.newBuilder(), "$base/no")
            uploadFlow<Data>(HttpRequest.newBuilder(), "$base/no")
            sendWithBodyFlow<Data>(HttpRequest.newBuilder(), "$base/no")
        }.toList()
        server.stop(0)
        val failed = Response<Data?>(403, "denied", null)
        // On 403 a String helper puts the message in data, while a Data helper leaves data null,
        // which is the case UploadFlowTransform checks.
        assertEquals(listOf(Data("k.apk", "e", mapOf("a" to "b")), Response(403, "denied", "denied"), failed, failed), replies)
    }
}
