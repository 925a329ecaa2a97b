package io.github.evrimex.plugin.gradle.pgyer.http

import java.net.http.HttpClient
import org.jetbrains.kotlin.com.google.gson.Gson

/**
 * The one HttpClient and Gson that the send helpers share; public, since the inline helpers read them.
 */
object HttpService {
    val client: HttpClient = HttpClient.newHttpClient()
    val gson: Gson = Gson()
}
