package io.github.evrimex.plugin.gradle.pgyer

import io.github.evrimex.plugin.gradle.pgyer.http.Response
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * Sets idRef before starting the upload, so the id is already in place when the first upload
 * response is emitted.
 */
private class UploadFlowTransform(
    private val idRef: Ref.ObjectRef<String>,
    private val action: PgyerTask.UploadWorkAction,
    private val parameters: PgyerTask.UploadWorkAction.Parameters
) {
    suspend operator fun invoke(
        collector: FlowCollector<Response<String>>,
        it: Response<Data>
    ) {
        // The upload id is the token key without its ".apk" suffix
        idRef.element = it.data.key.substringBeforeLast(".apk")
        val apkFile = parameters.apk.get().asFile
        val uploadFlow = action.doUpload(apkFile, it.data)
        collector.emitAll(uploadFlow)
    }
}
