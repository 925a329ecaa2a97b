package io.github.evrimex.plugin.gradle.pgyer.http

import java.net.http.HttpClient
import java.util.concurrent.CompletableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jetbrains.kotlin.com.google.gson.Gson

/**
 * The one HttpClient and Gson that the send helpers share; public, since the inline helpers read them.
 */
object HttpService {
    /**
     * One client serves every request, so its connections can be reused.
     */
    val client: HttpClient = HttpClient.newHttpClient()
    val gson: Gson = Gson()
}

/**
 * Suspends until the future completes, then resumes with its result or rethrows its exception in
 * the caller.
 */
suspend fun <T> CompletableFuture<T>.await(): T {
    // The result is handed over from the future's completing thread. Cancelling the coroutine does
    // not cancel the future.
    return suspendCancellableCoroutine { continuation ->
        this.whenComplete { result, exception ->
            if (exception != null) {
                continuation.resumeWithException(exception)
            }else {
                continuation.resume(result)
            }
        }
    }
}
