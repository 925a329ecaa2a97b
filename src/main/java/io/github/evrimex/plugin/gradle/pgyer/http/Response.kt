/*
 * Holds an API reply's code, message and payload, and turns a flow of such replies into a flow of
 * Results.
 */
package io.github.evrimex.plugin.gradle.pgyer.http

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

data class Response<T>(
    val code: Int = 0,
    val message:String = "",
    val data:T
){
     /**
      * 是否正常
      */
     val isSuccessful : Boolean get() = code == 200 || code == 204
}

/**
 * Codes 200 and 204 give success with data; for example, 404 with message x fails as "code=404,
 * message=x". Upstream exceptions become one failure item.
 */
fun <T> Flow<Response<T>>.toResult(): Flow<Result<T>> = map {
    if (it.isSuccessful) Result.success(it.data)
    else Result.failure(
        Throwable("code=${it.code}, message=${it.message}")
    )
}.catch { emit(Result.failure(it)) }
