@file:JvmName("HttpServiceKt")

package io.github.evrimex.plugin.gradle.pgyer.http

import java.util.concurrent.CompletableFuture
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the future completes, then resumes with its result or rethrows its exception in
 * the caller.
 */
suspend fun <T> CompletableFuture<T>.await(): T {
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
