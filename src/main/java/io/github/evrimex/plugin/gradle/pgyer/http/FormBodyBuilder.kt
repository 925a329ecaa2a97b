/*
 * Encodes a string map as a form body, URL-encoding each key and value in UTF-8 and joining pairs
 * with '&' in map iteration order.
 */
package io.github.evrimex.plugin.gradle.pgyer.http

import java.net.URLEncoder

class FormBodyBuilder(
    private val form: Map<String, String>
) : RequestBodyBuilder {
    override fun contentType(): String =
        "application/x-www-form-urlencoded"

    override fun build(): ByteArray {
        val body = form.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") +
                    "=" +
                    URLEncoder.encode(it.value, "UTF-8")
        }

        return body.toByteArray(Charsets.UTF_8)
    }
}
