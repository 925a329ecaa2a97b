package io.github.evrimex.plugin.gradle.pgyer

import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.operations.BuildOperationContext
import org.gradle.internal.operations.BuildOperationDescriptor
import org.gradle.internal.operations.BuildOperationRunner
import org.gradle.internal.operations.RunnableBuildOperation
import org.gradle.internal.work.AsyncWorkTracker
import org.gradle.testfixtures.ProjectBuilder

/**
 * Stands in for Gradle's launcher, which can't run here: builds a real project with Gradle's own
 * runtime, applies the plugin by its id and runs pgyerUpload as Gradle would.
 * Args: apiKey, the APK's path, baseUrl.
 */
fun main(args: Array<String>) {
    val run = runCatching { runPgyerUpload(args[0], File(args[1]), args[2]) }
    run.exceptionOrNull()?.printStackTrace()
    // Gradle's services leave threads running, so the JVM is ended here, as Gradle's launcher would.
    exitProcess(if (run.isSuccess) 0 else 1)
}

fun runPgyerUpload(apiKey: String, apk: File, baseUrl: String) {
    // Each run gets a fresh temp directory, so runs share no project state.
    val project = ProjectBuilder.builder().withProjectDir(Files.createTempDirectory("pgyer").toFile()).build()
    // Applying the plugin by its id also exercises the plugin's registration under that id.
    project.pluginManager.apply("io.github.evrimex.pgyer")
    val task = project.tasks.getByName("pgyerUpload") as PgyerTask
    task.apiKey.set(apiKey)
    task.apk.set(apk)
    task.baseUrl.set(baseUrl)
    // The WorkerExecutor only takes work inside a build operation, and Gradle waits for it there.
    val services = (project as ProjectInternal).services
    val runner = services.get(BuildOperationRunner::class.java)
    val tracker = services.get(AsyncWorkTracker::class.java)
    runner.run(object : RunnableBuildOperation {
        override fun run(context: BuildOperationContext) {
            // This runs the @TaskAction, which only submits the work.
            task.actions.forEach { it.execute(task) }
            // Without this wait the operation would end before the upload runs, and the upload's
            // failure would not reach the caller. Project locks are released while waiting.
            tracker.waitForCompletion(runner.currentOperation, AsyncWorkTracker.ProjectLockRetention.RELEASE_AND_REACQUIRE_PROJECT_LOCKS)
        }

        override fun description() = BuildOperationDescriptor.displayName("pgyerUpload")
    })
}
