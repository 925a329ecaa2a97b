package io.github.evrimex.plugin.gradle.pgyer.http

/**
 * 换行符（CRLF）
 */
internal const val CRLF = "\r\n"
