/*
 * Builds a whole multipart/form-data body in memory: first one part per text parameter, then one
 * part per file, then a closing boundary. The boundary is made once per instance, so the header
 * from contentType and the bytes from build must come from the same builder.
 */
package io.github.evrimex.plugin.gradle.pgyer.http

import java.io.File
import java.nio.file.Files
import java.util.UUID

/**
 * multipart/form-data 格式化类
 */
class MultipartBodyBuilder(
    private val files: Map<String, File>,
    private val params: Map<String, String>,
) : RequestBodyBuilder {

    /**
     * A new random UUID for each builder makes it unlikely that the delimiter appears inside the
     * payload.
     */
    private val boundary = "Boundary-${UUID.randomUUID()}"

    override fun contentType(): String = "multipart/form-data; boundary=$boundary"

    override fun build(): ByteArray {
        val parts = mutableListOf<ByteArray>()

        // ✅ Plain parameters
        for ((key, value) in params) {
            val sb = StringBuilder()
                .append("--$boundary$CRLF")
                .append("Content-Disposition: form-data; name=\"$key\"$CRLF")
                .append(CRLF)
                .append("$value$CRLF")
            parts += sb.toString().toByteArray()
        }

        // ✅ Files
        for ((fieldName, file) in files) {
            val sb = StringBuilder()
                .append("--$boundary$CRLF")
                .append("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"${file.name}\"$CRLF")
                .append("Content-Type: ${Files.probeContentType(file.toPath()) ?: "application/octet-stream"}$CRLF")
                .append(CRLF)
            parts += sb.toString().toByteArray()
            // The whole file is read into memory.
            parts += file.readBytes()
            parts += CRLF.toByteArray()
        }

        // ✅ End boundary
        parts += "--$boundary--$CRLF".toByteArray()

        // ✅ Combine all parts into one byte array
        val totalLen = parts.sumOf { it.size }
        // Parts are copied end to end; for example, sizes 10, 20 and 5 land at offsets 0, 10 and
        // 30 in a 35-byte array.
        val out = ByteArray(totalLen)
        var offset = 0
        for (p in parts) {
            System.arraycopy(p, 0, out, offset, p.size)
            offset += p.size
        }
        return out
    }
}
