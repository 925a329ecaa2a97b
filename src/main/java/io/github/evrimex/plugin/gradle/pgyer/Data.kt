package io.github.evrimex.plugin.gradle.pgyer

/**
 * The data of Pgyer's upload-token reply: the file's key, and where and with which form fields the
 * file is posted.
 */
data class Data(
    val key: String,
    val endpoint: String,
    val params: Map<String, String>,
)
