/*
 * Completes the given builder with the parsed URL, awaits the client's asynchronous string
 * response, prints a timing line and emits exactly one item to the collector per call.
 */
package io.github.evrimex.plugin.gradle.pgyer.http

import java.lang.reflect.Type
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.FlowCollector
import org.jetbrains.kotlin.com.google.gson.reflect.TypeToken

suspend inline fun <reified T> FlowCollector<T>.postSendWithBody2(
    builder: HttpRequest.Builder,
    url: String
) {
    val mark = TimeSource.Monotonic.markNow()
    val request = builder.uri(URI.create(url)).build()
    val response = HttpService.client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
    // Elapsed time runs from before the request is built to after the await, printed in
    // milliseconds with two decimals, for example 153.27ms.
    mark.elapsedNow().let {
        println("[HttpService] ${request.method()} $url -> ${response.statusCode()} (${it.toString(DurationUnit.MILLISECONDS, 2)})")
    }
    val body = response.body()
    if (response.statusCode() == 200) {
        val t: Type = object : TypeToken<T>() {}.type
        emit(HttpService.gson.fromJson(body, t))
    } else {
        emit(Response(response.statusCode(), response.body(), body) as T)
    }
}
