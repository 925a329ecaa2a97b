package io.github.evrimex.plugin.gradle.pgyer.http

/**
 * HttpRequest Body 构建期
 */
interface RequestBodyBuilder {
    /**
     * 返回请求的 Content-Type
     */
    fun contentType(): String

    /**
     * 格式化编码为Byte数组
     */
    fun build(): ByteArray
}
