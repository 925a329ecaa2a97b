/*
 * Turns a ready JSON string into a request body, encoded as UTF-8 bytes and typed
 * application/json.
 */
package io.github.evrimex.plugin.gradle.pgyer.http

/**
 * application/json 格式化类
 */
class JsonBodyBuilder(private val json: String) : RequestBodyBuilder {
    override fun contentType(): String {
        return "application/json"
    }
    override fun build(): ByteArray {
        return this.json.toByteArray()
    }
}
