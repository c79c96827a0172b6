/*
 * Adjusts CMake runs for cube wrapper projects by resolving the "cmake" bundle and merging its
 * exported variables into the environment, for both generation and build. Before generation it
 * also gathers any missing bundles and reports one console warning with a fix. Every entry point
 * first checks isEnabled and otherwise leaves the parameters untouched. The fixes either open
 * Docker toolchain settings or propose installing the bundles on the system.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.core.Stm32Bundle
import com.intellij.clion.stm32.wrapper.install.BundleInstaller
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.CMakeException
import com.jetbrains.cidr.cpp.cmake.CMakeRunnerStep
import com.jetbrains.cidr.cpp.cmake.console.CMakeOutputConsole
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsConfigurable
import com.jetbrains.cidr.toolchains.PathPolicy

class CubeWrapperCMakeRunnerStep : CMakeRunnerStep {
  /**
   * All three checks must pass, so an untrusted project never gets bundle resolution, warnings or
   * install proposals.
   */
  private fun Project.isEnabled() = isCubeWrapperProject() &&
                                      CubeConfiguration.isCMakeResolutionEnabled() &&
                                      TrustedProjects.isProjectTrusted(this)

  override fun modifyParameters(project: Project, parameters: CMakeRunnerStep.Parameters): CMakeRunnerStep.Parameters =
    parameters.withCubeEnvironment(project)

  override fun modifyParametersForBuild(project: Project, parameters: CMakeRunnerStep.Parameters): CMakeRunnerStep.Parameters =
    parameters.withCubeEnvironment(project)

  override fun beforeGeneration(project: Project, parameters: CMakeRunnerStep.Parameters) {
    if (!project.isEnabled()) return

    val environment = parameters.environment
    // A failed gather becomes null through getOrNull, and an empty list becomes null through
    // takeIf, so both cases return without a warning.
    val missingBundles = runBlockingCancellable {
      BundleInstaller.getInstance(project).gatherMissingBundleSpecs(environment).getOrNull()?.takeIf { it.isNotEmpty() }
    } ?: return

    val cmakeWorkspace = CMakeWorkspace.getInstance(project)
    val profileName = parameters.getUserData(CMakeRunnerStep.Parameters.PROFILE_NAME)
    // The console reports by index into the active profiles, so a profile name that matches no
    // active profile means nothing is reported.
    val profileId = cmakeWorkspace.settings.activeProfiles
                      .indexOfFirst { it.name == profileName }
                      .takeIf { it != -1 } ?: return

    // The warning points at the bundles store file with no line number (null).
    val message = CMakeMessage(
      CMakeMessage.MessageLevel.WARNING,
      getBundlesStore(parameters.projectDir).toFile(),
      null,
      Stm32Bundle.message("cube.bundles.missing.warning", missingBundles.joinToString(", "))
    )

    // With a Docker toolchain, installing on the host would not help, so the fix opens the
    // toolchain settings instead.
    val fix = if (environment.toolSet.isDocker) {
      project.openDockerToolchainSettingsFix(environment)
    }
    else {
      CMakeOutputConsole.Fix(Stm32Bundle.message("cube.bundles.missing.install") + "\n") {
        BundleInstaller.getInstance(project).proposeSystemInstallation(missingBundles, environment)
      }
    }

    cmakeWorkspace.console.reportMessage(profileId, message, arrayOf(fix))
  }

  private fun CMakeRunnerStep.Parameters.withCubeEnvironment(project: Project): CMakeRunnerStep.Parameters {
    if (!project.isEnabled()) return this

    // A resolve failure becomes a CMakeException that carries an install or settings fix, which
    // stops the CMake step.
    val cubeBundle = runBlockingCancellable {
      resolveCubeBundle(environment, projectDir, "cmake")
    }.getOrElse {
      // Cancellation and other control-flow exceptions are rethrown as they are, before any error
      // message is built from them.
      rethrowControlFlowException(it)
      val fix = if (environment.toolSet.isDocker) {
        project.openDockerToolchainSettingsFix(environment)
      }
      else {
        CMakeOutputConsole.Fix(Stm32Bundle.message("cube.cmake.install.fix")) {
          BundleInstaller.getInstance(project).proposeSystemInstallation("cmake", environment)
        }
      }

      throw CMakeException(
        Stm32Bundle.message("cube.wrapper.resolve.failed", "cmake", it.message ?: "unknown error")
      ).withFix(fix)
    }

    // Later puts overwrite earlier ones. Values from the toolset's environment (PATH appended) are
    // overridden by the bundle's exports, and the parameters' own additional environment wins over
    // both on duplicate keys.
    val environmentMap = environment.toolSet
                           .createEnvironmentMap(PathPolicy.APPEND)
                           .apply {
                             putAll(cubeBundle.exported)
                             putAll(additionalEnvironment)
                           }

    return withAdditionalEnvironment(environmentMap)
  }

  private fun Project.openDockerToolchainSettingsFix(environment: CPPEnvironment): CMakeOutputConsole.Fix {
    // assertTrue only logs on failure, and the fix is still returned for a non-Docker environment.
    Logger.getInstance(CubeWrapperCMakeRunnerStep::class.java).assertTrue(
      environment.toolSet.isDocker,
      "Must be called with docker CPPEnvironment! Got ${environment.toolSet.kind}"
    )

    return CMakeOutputConsole.Fix(Stm32Bundle.message("cube.bundles.missing.docker.fix") + "\n") {
      // Opens the toolchains page with this environment's toolchain preselected.
      ShowSettingsUtil.getInstance().showSettingsDialog(this, CPPToolchainsConfigurable::class.java) {
        it.selectedToolchain = environment.toolchain.name
      }
    }
  }
}
