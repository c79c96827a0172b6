// Stand-in for the IDE platform's CMake workspace: one active profile per configured toolchain, the first being the
// current one. A reload passes each profile through the runner steps that plugin.xml registers and prints the
// environment CMake would generate with; the first one fires the workspace listeners.
package com.jetbrains.cidr.cpp.cmake.workspace

import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeException
import com.jetbrains.cidr.cpp.cmake.CMakeRunnerStep
import com.jetbrains.cidr.cpp.cmake.console.CMakeOutputConsole
import com.jetbrains.cidr.cpp.cmake.model.CMakeCommonDependencyFileProvider
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import com.jetbrains.cidr.project.workspace.CidrWorkspace
import com.jetbrains.cidr.project.workspace.CidrWorkspaceListener
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CMakeWorkspaceReloadTask private constructor(val clearsCache: Boolean) {
  companion object {
    fun clearCache() = CMakeWorkspaceReloadTask(true)
  }
}

class CMakeSettings(val activeProfiles: List<Profile>) {
  class Profile(val name: String, val toolchain: CPPToolchains.Toolchain)
}

@Service(Service.Level.PROJECT)
class CMakeWorkspace(project: Project, private val scope: CoroutineScope) : CidrWorkspace(project) {
  /**
   * Profiles are fixed when the service is created, so a toolchain added later gets none, unlike
   * the platform's editable CMake settings.
   */
  val settings = CMakeSettings(CPPToolchains.getInstance().toolchains.map { CMakeSettings.Profile("Debug-${it.name}", it) })
  val console = CMakeOutputConsole { settings.activeProfiles.map { it.name } }
  val environment: List<CPPEnvironment> get() = settings.activeProfiles.map { CPPEnvironment(it.toolchain) }

  @Volatile
  private var initialized = false

  fun isInitialized() = initialized

  fun scheduleReload(task: CMakeWorkspaceReloadTask) {
    scope.launch { reload(task.clearsCache) }
  }

  @Synchronized
  fun reload(clearCache: Boolean = false) {
    // No cmake process runs: each profile only goes through the steps and is printed, while the
    // platform generates the project with CMake.
    println("CMake reload of ${project.name}${if (clearCache) " (cache cleared)" else ""}")
    settings.activeProfiles.indices.forEach { index ->
      runSteps(index, "generated") { step, parameters -> step.modifyParameters(project, parameters) }
        ?.let { parameters -> steps().forEach { it.beforeGeneration(project, parameters) } }
    }
    val dependencyFiles = PluginDescriptor.extensions(CMakeCommonDependencyFileProvider::class.java).flatMap { it.getDependencyFiles(project, project.basePath) }
    println("CMake dependency files: ${dependencyFiles.map { project.basePath.relativize(it) }}")
    if (!initialized) {
      initialized = true
      PluginDescriptor.elements("listener").filter { it.getAttribute("topic") == CidrWorkspaceListener::class.java.name }
        .forEach { (PluginDescriptor.newInstance(it.getAttribute("class")) as CidrWorkspaceListener).initialized(this) }
    }
  }

  /**
   * Only the first profile's parameters are computed and printed, and nothing is built.
   */
  fun build() = runSteps(0, "built") { step, parameters -> step.modifyParametersForBuild(project, parameters) }

  /** The profile's parameters after every step; a step's CMakeException goes to the console with its fix. */
  private fun runSteps(index: Int, done: String, modify: (CMakeRunnerStep, CMakeRunnerStep.Parameters) -> CMakeRunnerStep.Parameters): CMakeRunnerStep.Parameters? {
    val profile = settings.activeProfiles[index]
    val initial = CMakeRunnerStep.Parameters(CPPEnvironment(profile.toolchain), project.basePath, emptyMap(),
                                             mapOf(CMakeRunnerStep.Parameters.PROFILE_NAME to profile.name))
    return try {
      steps().fold(initial) { parameters, step -> modify(step, parameters) }.also {
        val path = it.additionalEnvironment["PATH"] ?: System.getenv("PATH")
        val cmake = path.split(File.pathSeparator).map { dir -> Path.of(dir, "cmake") }.firstOrNull { file -> Files.isExecutable(file) }
        println("[CMake ${profile.name}] $done with cmake $cmake, PATH=$path")
      }
    }
    catch (e: CMakeException) {
      console.reportMessage(index, CMakeMessage(CMakeMessage.MessageLevel.ERROR, null, null, e.message.orEmpty()), listOfNotNull(e.fix).toTypedArray())
      null
    }
  }

  private fun steps() = PluginDescriptor.extensions(CMakeRunnerStep::class.java)

  companion object {
    fun getInstance(project: Project): CMakeWorkspace = project.service()
  }
}
