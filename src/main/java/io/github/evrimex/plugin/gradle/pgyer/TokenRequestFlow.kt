/*
 * Sends one HTTP request through the shared HttpService client and logs its method, URL, status
 * and elapsed time. It then emits exactly one Response<Data> to the given flow collector. A status
 * of 200 has its body parsed from JSON, and any other status is wrapped unparsed.
 */
package io.github.evrimex.plugin.gradle.pgyer

import io.github.evrimex.plugin.gradle.pgyer.http.HttpService
import io.github.evrimex.plugin.gradle.pgyer.http.Response
import io.github.evrimex.plugin.gradle.pgyer.http.await
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.FlowCollector

internal class TokenRequestFlow(
    private val builder: HttpRequest.Builder,
    private val url: String,
) {
    suspend operator fun invoke(collector: FlowCollector<Response<Data>>) {
        val start = TimeSource.Monotonic.markNow()
        // The builder is mutated with this URL on each call, so it must not be shared across
        // concurrent requests.
        val request = builder.uri(URI.create(url)).build()
        val httpResponse =
            HttpService.client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        val elapsed = start.elapsedNow()
        println(
            "[HttpService] ${request.method()} $url -> ${httpResponse.statusCode()} (${
                elapsed.toString(
                    DurationUnit.MILLISECONDS, 2
                )
            })"
        )
        val body = httpResponse.body()
        // Only 200 counts as success, so other 2xx statuses take the unparsed branch.
        if (httpResponse.statusCode() == 200) {
            collector.emit(HttpService.gson.fromJson(body, ResponseDataTypeToken().type))
        } else {
            // A body that isn't parsed holds no Data: data stays null and only code and message are set.
            @Suppress("UNCHECKED_CAST")
            collector.emit(Response<Data?>(httpResponse.statusCode(), body, null) as Response<Data>)
        }
    }
}
