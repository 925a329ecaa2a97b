/*
 * Sends the built request to the URL and logs its method, status and elapsed milliseconds. It then
 * emits one item: on status 200, the body decoded by Gson as T; otherwise, a Response holding the
 * status and body text.
 */
package io.github.evrimex.plugin.gradle.pgyer.http

import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.kotlin.com.google.gson.reflect.TypeToken
import kotlin.time.DurationUnit
import kotlin.time.TimeSource

/**
 * 发送HTTP请求，解析Body JSON数据至 [T]
 */
suspend inline fun <reified T> FlowCollector<Any?>.sendWithBodyFlow(
    builder: HttpRequest.Builder,
    url: String
) {
    val start = TimeSource.Monotonic.markNow()
    val request = builder.uri(URI.create(url)).build()
    // The body is read as a string, and the call suspends until the reply arrives.
    val response = HttpService.client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
    val duration = start.elapsedNow()

    // 输出请求 Log
    println("[HttpService] ${request.method()} $url -> ${response.statusCode()} (${duration.toString(DurationUnit.MILLISECONDS, 2)})")

    // 成功
    val body = response.body()
    if (response.statusCode() == 200) {
        // decode body json string to object
        emit(HttpService.gson.fromJson<T>(body, object : TypeToken<T>() {}.type))
    } else {
        emit(
            Response<T?>(
                code = response.statusCode(),
                message = response.body(),
                data = body as? T
            )
        )
    }
}
