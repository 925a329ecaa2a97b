/*
 * Checks the bytes that each request body builder writes: form encoding, multipart layout, and
 * JSON as UTF-8.
 */
package io.github.evrimex.plugin.gradle.pgyer.http

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BodyBuilderTest {
    @Test
    fun `form keeps each pair whole`() {
        // Each reserved character is escaped, "&" to %26, "=" to %3D and a space to "+", so a key
        // or value can't split its pair.
        val body = FormBodyBuilder(mapOf("a&b" to "c=d e", "k" to "v")).build()
        assertEquals("a%26b=c%3Dd+e&k=v", String(body))
    }

    @Test
    fun `multipart writes text parts, then the file, then the closing boundary`() {
        // All 256 byte values, read back as ISO-8859-1 at one char per byte, show that the file
        // part passes unchanged.
        val bytes = ByteArray(256) { it.toByte() }
        val file = File.createTempFile("app", ".apk").apply { writeBytes(bytes) }
        val builder = MultipartBodyBuilder(mapOf("file" to file), mapOf("key" to "k"))
        // The boundary is taken from the Content-Type header so that the expected text can be
        // built around it.
        val boundary = builder.contentType().substringAfter("multipart/form-data; boundary=")
        val body = String(builder.build(), Charsets.ISO_8859_1)
        assertTrue(body.startsWith("--$boundary\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\nk\r\n" +
                "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\nContent-Type: "))
        assertTrue(body.endsWith("\r\n\r\n" + String(bytes, Charsets.ISO_8859_1) + "\r\n--$boundary--\r\n"))
    }

    @Test
    fun `json is sent as utf-8`() {
        val builder = JsonBodyBuilder("{\"name\":\"蒲公英\"}")
        assertEquals("application/json", builder.contentType())
        assertEquals("{\"name\":\"蒲公英\"}", String(builder.build(), Charsets.UTF_8))
    }
}
