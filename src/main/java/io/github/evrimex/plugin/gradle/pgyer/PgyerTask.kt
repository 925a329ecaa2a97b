/*
 * Uploads an APK to Pgyer in two HTTP steps inside a Gradle worker. The task action only copies
 * the API key, APK and base URL into a work item. Its execute posts the key as a form to
 * getCOSToken. It then lets UploadFlowTransform post the APK as multipart to the endpoint and
 * fields that each reply names, and maps every Response to a Result. A failure throws
 * GradleException; a success prints the id that the transform stored in idRef.
 */
package io.github.evrimex.plugin.gradle.pgyer

import io.github.evrimex.plugin.gradle.pgyer.http.FormBodyBuilder
import io.github.evrimex.plugin.gradle.pgyer.http.MultipartBodyBuilder
import io.github.evrimex.plugin.gradle.pgyer.http.RequestBodyBuilder
import io.github.evrimex.plugin.gradle.pgyer.http.Response
import io.github.evrimex.plugin.gradle.pgyer.http.toResult
import io.github.evrimex.plugin.gradle.pgyer.http.uploadFlow
import java.io.File
import java.net.http.HttpRequest
import javax.inject.Inject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.runBlocking
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.workers.WorkAction
import org.gradle.workers.WorkParameters
import org.gradle.workers.WorkerExecutor

/**
 * Uploads [apk] to Pgyer: asks for an upload token, then posts the file where the token says.
 */
abstract class PgyerTask : DefaultTask() {
    @get:Input
    abstract val apiKey: Property<String>

    @get:InputFile
    abstract val apk: RegularFileProperty

    @get:Input
    abstract val baseUrl: Property<String>

    @get:Inject
    abstract val workerExecutor: WorkerExecutor

    /**
     * Used unless the build sets baseUrl; the tests point it at the local stub instead.
     */
    init {
        baseUrl.convention("https://www.pgyer.com")
    }

    @TaskAction
    fun upload() {
        // submit returns at once; execute runs later on a worker thread in the same JVM, and
        // Gradle waits for it and reports its failure as the task's.
        workerExecutor.noIsolation().submit(UploadWorkAction::class.java) {
            it.apk.set(apk)
            it.apiKey.set(apiKey)
            it.baseUrl.set(baseUrl)
        }
    }

    abstract class UploadWorkAction : WorkAction<UploadWorkAction.Parameters> {
        interface Parameters : WorkParameters {
            val apk: RegularFileProperty
            val apiKey: Property<String>
            val baseUrl: Property<String>
        }

        override fun execute() {
            // Set by the transform before the upload starts and read when the upload's Result
            // arrives; a key "abc.apk" gives "abc".
            val idRef = Ref.ObjectRef<String>()
            val form = FormBodyBuilder(mapOf("_api_key" to parameters.apiKey.get(), "buildType" to "apk"))
            val url = "${parameters.baseUrl.get()}/apiv2/app/getCOSToken"
            // Blocks the worker thread until the whole chain is collected, so an exception thrown
            // in collect leaves execute and fails the work.
            runBlocking {
                flow { TokenRequestFlow(post(form), url)(this) }
                    .transform { UploadFlowTransform(idRef, this@UploadWorkAction, parameters)(this, it) }
                    .toResult()
                    .collect { result ->
                        result.onSuccess { println("[PgyerTask] uploaded, id ${idRef.element}") }
                            .onFailure { throw GradleException(it.message ?: it.toString(), it) }
                    }
            }
        }

        @Suppress("UNCHECKED_CAST")
        fun doUpload(apkFile: File, data: Data): Flow<Response<String>> {
            val body = MultipartBodyBuilder(mapOf("file" to apkFile), data.params)
            // uploadFlow emits a Response for every status but 200, which the storage endpoint never answers.
            return flow<Any?> { uploadFlow<String>(post(body), data.endpoint) } as Flow<Response<String>>
        }
    }
}

/**
 * Builds the whole body, APK included, into one byte array; the caller passes the URL to the send
 * helper separately.
 */
private fun post(body: RequestBodyBuilder): HttpRequest.Builder =
    HttpRequest.newBuilder()
        .header("Content-Type", body.contentType())
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.build()))

private class UploadFlowTransform(
    private val idRef: Ref.ObjectRef<String>,
    private val action: PgyerTask.UploadWorkAction,
    private val parameters: PgyerTask.UploadWorkAction.Parameters
) {
    suspend operator fun invoke(
        collector: FlowCollector<Response<String>>,
        it: Response<Data>
    ) {
        // A token reply with no data (any status but 200) goes on as a failed Response, and nothing is uploaded
        if ((it.data as Data?) == null) return collector.emit(Response(it.code, it.message, it.message))
        // The upload id is the token key without its ".apk" suffix
        idRef.element = it.data.key.substringBeforeLast(".apk")
        // Each storage reply is passed on as it is, so toResult judges the upload by its status,
        // with 204 counting as success.
        collector.emitAll(action.doUpload(parameters.apk.get().asFile, it.data))
    }
}
