/*
 * Captures Response<Data> as a full generic type for Gson deserialization.
 */
package io.github.evrimex.plugin.gradle.pgyer

import io.github.evrimex.plugin.gradle.pgyer.http.Response
import org.jetbrains.kotlin.com.google.gson.reflect.TypeToken

internal class ResponseDataTypeToken : TypeToken<Response<Data>>(){
}
