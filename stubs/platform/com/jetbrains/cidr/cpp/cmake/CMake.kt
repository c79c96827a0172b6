// Stand-in for the IDE platform's CMake support: the steps a CMake run goes through, and its failure.
package com.jetbrains.cidr.cpp.cmake

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.cidr.cpp.cmake.console.CMakeOutputConsole
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import java.nio.file.Path

class CMakeException(message: String) : Exception(message) {
  var fix: CMakeOutputConsole.Fix? = null
    private set

  fun withFix(fix: CMakeOutputConsole.Fix): CMakeException = also { this.fix = fix }
}

interface CMakeRunnerStep {
  fun modifyParameters(project: Project, parameters: Parameters): Parameters = parameters

  fun modifyParametersForBuild(project: Project, parameters: Parameters): Parameters = parameters

  fun beforeGeneration(project: Project, parameters: Parameters) {}

  class Parameters(
    val environment: CPPEnvironment,
    val projectDir: Path,
    val additionalEnvironment: Map<String, String>,
    private val userData: Map<Key<*>, Any>,
  ) {
    @Suppress("UNCHECKED_CAST")
    fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

    fun withAdditionalEnvironment(environment: Map<String, String>) = Parameters(this.environment, projectDir, environment, userData)

    companion object {
      val PROFILE_NAME = Key.create<String>("cmake.profile.name")
    }
  }
}
