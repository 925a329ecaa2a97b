package io.github.evrimex.plugin.gradle.pgyer.http

/**
 * isSuccessful accepts only 200 and 204, so the default code 0 counts as unsuccessful.
 */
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
