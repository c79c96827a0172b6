/*
 * Checks single rules of the plug-in's wrapper around the cube tool: how its JSON decodes, how its
 * failures become Result messages, what converting a project ends in, system installs,
 * installation requests and machine ids, statistics, terminal focus and action visibility. Every
 * test calls open for a project. Several tests first swap the cube executable for a shell script
 * through useCube, and that script's body then decides the printed JSON, the stderr and the exit
 * code. The assertions read the notification, the recorded statistics events and the terminal
 * requests.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.core.Stm32SettingsState
import com.intellij.clion.stm32.wrapper.install.BundleInstaller
import com.intellij.clion.stm32.wrapper.install.FailedInstallationRequest
import com.intellij.clion.stm32.wrapper.install.InstallationRequest
import com.intellij.clion.stm32.wrapper.install.machineId
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.Application
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : HostTestBase() {
  /**
   * This is a getter rather than a stored list, so each read asks the workspace of the current
   * project, which changes after every open.
   */
  private val environments: List<CPPEnvironment> get() = CMakeWorkspace.getInstance(project).environment

  /**
   * Later cube calls in the test run this shell body until useCube is called again.
   */
  private fun useCube(body: String) {
    Stm32SettingsState.getInstance().cubeWrapperLocation = script(body)
  }

  @Test
  fun `cube JSON decodes NothingToInstall, missing and unknown keys, and the lock store needs resolved`() {
    open()
    val env = environments.first()
    // Unknown top-level keys such as took are ignored, and a NothingToInstall result decodes to an
    // empty list.
    useCube("""echo '{"resolution_result":{"BundlesInstalled":{"Ok":"NothingToInstall"}},"took":3}'""")
    assertEquals(emptyList<CubeBundleToInstall>(), runBlocking { gatherProjectBundlesToInstall(env, dir) }.getOrThrow())
    // The size field of a bundle is dropped, since the expected value carries only a name and a
    // version.
    useCube("""echo '{"Result":{"Ok":{"InstallSpecification":{"bundles_to_install":[{"name":"cmake","version":"1","size":2}]}}}}'""")
    assertEquals(listOf(CubeBundleToInstall("cmake", "1")), runBlocking { gatherBundlesToInstall(env, dir, listOf("cmake")) }.getOrThrow())
    // An empty object also decodes to an empty list, not to a failure.
    useCube("echo '{}'")
    assertEquals(emptyList<CubeBundleToInstall>(), runBlocking { gatherBundlesToInstall(env, dir, listOf("cmake")) }.getOrThrow())
    // The store file is placed from the parent of the bundles directory. A store with a version
    // but no bundles list reads as no bundles.
    getBundlesStore(getBundlesDir(dir).createDirectories().parent).writeText("""{"version":1}""")
    assertEquals(emptyList<CubeBundleSpec>(), readBundlesStore(dir).bundles)
    // The lock store has no default for a required key, so an empty object throws instead of
    // reading as empty.
    getBundlesLockStore(dir).writeText("{}")
    assertThrows<SerializationException> { readBundlesLockStore(dir) }
  }

  @Test
  fun `cube failures become results - invalid JSON, non-zero exit with stderr cut, no exact show match`() {
    open()
    val env = environments.first()
    // This runs before any useCube call. The name st is only a prefix of the shown names, so the
    // lookup fails and the message lists every name cube showed.
    assertEquals("cube shows no bundle named st; it shows [gnu-tools-for-stm32, st-arm-clang, stlink-gdbserver]",
                 runBlocking { showCubeBundle(env, dir, "st") }.exceptionOrNull()?.message)
    useCube("echo 'no JSON { here'")
    assertEquals("cube printed no valid JSON", runBlocking { initCubeBundleProject(env, dir, listOf("cmake")) }.exceptionOrNull()?.message)
    // The script writes 300 e characters to stderr and exits with 3. The message keeps only the
    // first 256 of them.
    useCube("printf 'e%.0s' $(seq 300) >&2; exit 3")
    assertEquals("cube failed (exit code 3): " + "e".repeat(256), runBlocking { resolveCubeBundle(env, dir, "cmake") }.exceptionOrNull()?.message)
  }

  @Test
  fun `conversion outcomes - Docker, nothing to install, failure`() {
    // Because a Docker toolchain is among the environments, the conversion ends in a warning and
    // is logged as SUCCESS_DOCKER below.
    open("Box=docker", "Default=local")
    run(CONVERT)
    assertEquals(NotificationType.WARNING, notification.type)
    closeProject()
    // Deleting the bundles directory between runs keeps one conversion from affecting the next.
    getBundlesDir(dir).toFile().deleteRecursively()
    // Installing both bundles first is what lets the next conversion find nothing to install.
    cube("bundle", "install", "cmake", "gnu-tools-for-stm32", "--yes")
    open()
    run(CONVERT)
    assertEquals(NotificationType.INFORMATION to "The project uses cube now; all its bundles are installed.", notification.type to notification.content)
    closeProject()
    getBundlesDir(dir).toFile().deleteRecursively()
    open()
    // The script is set after open, so only the conversion meets it. Its stderr goes into the
    // message verbatim, trailing newline included.
    useCube("echo broken >&2; exit 1")
    run(CONVERT)
    assertEquals("Cannot convert the project to cube: cube failed (exit code 1): broken\n", "${notification.title}: ${notification.content}")
    // There is one outcome event per run, in run order.
    assertEquals(listOf(CubeConvertOutcome.SUCCESS_DOCKER, CubeConvertOutcome.SUCCESS_NOTHING_TO_INSTALL, CubeConvertOutcome.FAILED),
                 events("project.converted").map { it.data["outcome"] })
  }

  @Test
  fun `system installs report an unknown bundle, installed ones and a failed gathering`() {
    // The directory becomes a cube project with cmake, and cmake is installed, so the second
    // proposal finds it installed already.
    cube("--json", "bundle", "init", "--no", "--project", "cmake")
    cube("bundle", "install", "cmake", "--yes")
    open()
    val installer = BundleInstaller.getInstance(project)
    installer.proposeSystemInstallation(listOf("foo"), environments.first())
    // The proposal finishes in the background, and waiting for idle lets its notification appear
    // before the assertion.
    Application.awaitIdle()
    assertEquals("Default: cannot tell the bundles to install: cube failed (exit code 1): cube: unknown bundle 'foo'\n", notification.content)
    installer.proposeSystemInstallation("cmake", environments.first())
    Application.awaitIdle()
    assertEquals("The bundle cmake is installed already.", notification.content)
    // A script that exits with 4 and prints nothing leaves the message ending in an empty stderr.
    useCube("exit 4")
    run(INSTALL_CURRENT)
    assertEquals("Default: cannot tell the bundles to install: cube failed (exit code 4): ", notification.content)
  }

  @Test
  fun `requests share one machine and no Docker, and machine ids follow the toolchain kind`() {
    open("Default=local", "Remote=ssh:dev@buildhost:22", "Ubuntu=wsl:Ubuntu", "Box=docker")
    val (local, ssh, wsl, docker) = environments
    // As worked examples, the ssh id keeps the user, host and port, and the Docker id prefixes
    // docker- to the toolchain name Box.
    assertEquals(listOf("localhost", "ssh://dev@buildhost:22", "wsl://Ubuntu", "docker://docker-Box"), environments.map { it.machineId })
    // A request needs at least one environment, with all of them on one machine and none of them
    // Docker. A single WSL environment passes.
    assertThrows<IllegalArgumentException> { InstallationRequest(listOf("cmake"), emptyList()) }
    assertThrows<IllegalArgumentException> { InstallationRequest(listOf("cmake"), listOf(local, ssh)) }
    assertThrows<IllegalArgumentException> { InstallationRequest(listOf("cmake"), docker) }
    InstallationRequest(listOf("cmake"), listOf(wsl))
  }

  @Test
  fun `statistics keep known bundle names only and count requests with failures`() {
    open("Default=local", "Box=docker")
    val (local, docker) = environments
    // Bundle names carry an @version. Only known names are kept, so custom drops out and the list
    // reads cmake, programmer.
    val request = InstallationRequest(listOf("programmer@2.19.0", "custom@1.0", "cmake@3.31.6"), local)
    logBundleInstallProposed(project, listOf(request), listOf(FailedInstallationRequest("no", listOf(docker))))
    logBundleInstallConfirmed(project, listOf(request, InstallationRequest(emptyList(), local)))
    // The proposed event counts the failed request together with the good one, giving 2. The
    // confirmed event skips the request that has no bundles, giving 1.
    assertEquals(listOf(2, 1), (events("bundle.install.proposed") + events("bundle.install.confirmed")).map { it.data["request_count"] })
    val (proposed, failed) = events("bundle.install.request.proposed").map { it.data }
    // bundle_count still counts all three bundles, custom included.
    assertEquals(listOf(listOf("cmake", "programmer"), 3), listOf(proposed["known_bundle_names"], proposed["bundle_count"]))
    // The failed request is logged with status FAILED, the type of its only environment, and no
    // bundles.
    assertEquals(listOf("FAILED", "DOCKER", 0), listOf(failed["status"].toString(), failed["env_type"].toString(), failed["bundle_count"]))
    // Every recorded event belongs to this one group.
    assertTrue(EventLogGroup.events.all { it.groupId == "clion.stm32.cube.wrapper" })
  }

  @Test
  fun `only the least slow request asks for focus`() {
    open("Remote=ssh:dev@buildhost:22", "Default=local")
    val (ssh, local) = environments
    BundleInstaller.getInstance(project).runConfirmedInstallation(listOf(InstallationRequest(listOf("cmake"), local), InstallationRequest(listOf("cmake"), ssh)))
    Application.awaitIdle()
    // Only one terminal request reaches the frontend, and it asks for focus. The selected tab
    // names Local, so the local run got it, although ssh is slower.
    assertTrue(frontend.terminalRequests.single().requestFocus)
    assertEquals("Cube: Local", TerminalToolWindowManager.getInstance(project).toolWindow.contentManager.selectedContent?.displayName)
  }

  @Test
  fun `install actions show only for wrapper projects and other machines`() {
    open("Default=local", "Local2=local")
    // Before init the directory is no wrapper project, so the install action stays hidden.
    assertFalse(visible(INSTALL_CURRENT))
    cube("--json", "bundle", "init", "--no", "--project", "cmake")
    assertTrue(visible(INSTALL_CURRENT))
    // Both environments are local, which is the same machine, so the action for other machines
    // stays hidden.
    assertFalse(visible(INSTALL_ACTIVE))
  }
}
