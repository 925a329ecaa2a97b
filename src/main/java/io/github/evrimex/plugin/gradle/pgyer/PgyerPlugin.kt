/*
 * Applying the plugin adds one task, pgyerUpload, which Gradle creates lazily, only when needed.
 */
package io.github.evrimex.plugin.gradle.pgyer

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Registers the pgyerUpload task.
 */
class PgyerPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.tasks.register("pgyerUpload", PgyerTask::class.java)
    }
}
