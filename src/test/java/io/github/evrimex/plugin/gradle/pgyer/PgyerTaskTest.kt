/*
 * Runs pgyerUpload end to end against the stub server, which each test starts afresh as its own
 * JVM with API key "secret", a free port and an empty temp store folder. One test checks that the
 * stored file equals the APK; the other checks that a wrong key fails the task with the stub's
 * message and stores nothing.
 */
package io.github.evrimex.plugin.gradle.pgyer

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.random.Random
import org.gradle.api.GradleException
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The upload job, through the plugin as Gradle joins it, against stubs/PgyerStub.java. */
class PgyerTaskTest {
    private val store = Files.createTempDirectory("store").toFile()
    /**
     * The port is found free, then released so that the stub can bind it.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Reading the stub's first output line waits until it listens, so no request comes too early.
     */
    private val stub = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/PgyerStub.java", "$port", "secret", store.path
    ).redirectErrorStream(true).start().also { it.inputStream.bufferedReader().readLine() }
    private val apk = File.createTempFile("app", ".apk").apply { writeBytes(Random.nextBytes(5000)) }

    @AfterEach
    fun stop() {
        stub.destroy()
    }

    @Test
    fun `pgyerUpload stores the apk`() {
        runPgyerUpload("secret", apk, "http://127.0.0.1:$port")
        assertArrayEquals(apk.readBytes(), store.listFiles()!!.single().readBytes())
    }

    @Test
    fun `a wrong api key fails the task and stores nothing`() {
        val failure = assertThrows<Exception> { runPgyerUpload("wrong", apk, "http://127.0.0.1:$port") }
        val gradleFailure = generateSequence<Throwable>(failure) { it.cause }.last { it is GradleException }
        assertEquals("code=403, message=wrong _api_key", gradleFailure.message)
        assertEquals(0, store.listFiles()!!.size)
    }
}
