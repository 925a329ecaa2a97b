/*
 * Sends an upload request, logs its timing and status, then emits the Gson-decoded T on status 200
 * or a Response with the status and body text otherwise.
 */
package io.github.evrimex.plugin.gradle.pgyer.http

import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.kotlin.com.google.gson.reflect.TypeToken
import kotlin.time.DurationUnit
import kotlin.time.TimeSource

suspend inline fun <reified T> FlowCollector<Any?>.uploadFlow(
    builder: HttpRequest.Builder,
    url: String
) {
    // A monotonic mark keeps the logged duration unaffected by changes to the wall clock.
    val start = TimeSource.Monotonic.markNow()
    val request = builder.uri(URI.create(url)).build()
    val response = HttpService.client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
    val duration = start.elapsedNow()

    // 输出请求 Log
    println("[HttpService] ${request.method()} $url -> ${response.statusCode()} (${duration.toString(DurationUnit.MILLISECONDS, 2)})")

    // 成功
    val body = response.body()
    // Only 200 is decoded here. A 204 goes to the Response branch, which toResult still counts as
    // successful.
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
