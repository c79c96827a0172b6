/*
 * Drives each job of the plug-in end to end through the host that HostTestBase sets up. A test
 * first prepares the project by running cube in it, then opens it with chosen toolchains or trust
 * answers. It then triggers an action, a notification button, a CMake console fix or a public
 * call. Results are checked in notification texts, statistics events, frontend requests, terminal
 * tabs, the CMake console and files under $CUBE_HOME. Every test starts from the base class's
 * reset: empty $CUBE_HOME, both switches on, no cube location and a GCC toolchain file.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.core.STM32ProjectDetection
import com.intellij.clion.stm32.core.Stm32SettingsState
import com.intellij.ide.plugins.PluginDescriptor
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.notification.Notifications
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.service
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.cidr.cpp.cmake.model.CMakeCommonDependencyFileProvider
import com.jetbrains.cidr.cpp.cmake.model.CMakeMessage
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlinx.coroutines.runBlocking
import org.jetbrains.plugins.terminal.LocalTerminalDirectRunner
import org.jetbrains.plugins.terminal.TerminalTabState
import org.jetbrains.plugins.terminal.TerminalToolWindowManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** One test per job of the plug-in, each started as a user of the host starts it. */
class JobsTest : HostTestBase() {
  /**
   * Resolved against the working directory; the expected install command, terminal PATH entries
   * and cube locations below are built from it.
   */
  private val cubeDir = File("stubs/cube").absolutePath

  @Test
  fun `a project with cube stores is recognised`() {
    // The project declares cmake and installs it before opening, so nothing is missing when the
    // project opens.
    cube("--json", "bundle", "init", "--no", "--project", "cmake")
    cube("bundle", "install", "cmake", "--yes")
    open()
    assertTrue(PluginDescriptor.extensions(STM32ProjectDetection::class.java).any { it.isSTM32Project(project) })
    val dependencies = PluginDescriptor.extensions(CMakeCommonDependencyFileProvider::class.java).flatMap { it.getDependencyFiles(project, dir) }
    // The bundles store comes before the lock store in the dependency files.
    assertEquals(listOf(getBundlesStore(dir), getBundlesLockStore(dir)), dependencies)
    // cmake_integration is true because the base class turns the CMake advanced setting on before
    // each test.
    assertEquals(mapOf("cmake_integration" to true), events("project.opened").single().data)
  }

  @Test
  fun `conversion writes the stores and proposes cmake and the GCC bundle`() {
    open()
    assertTrue(run(CONVERT))
    assertTrue(getBundlesStore(dir).exists() && getBundlesLockStore(dir).exists())
    // The GCC bundle follows from the cmake/gcc-arm-none-eabi.cmake file the base class writes;
    // Default is the toolchain name startHost uses when none is passed.
    assertEquals("The project uses cube now. Install cmake@3.31.6, gnu-tools-for-stm32@13.3.1 for the toolchain Default?", notification.content)
    assertEquals(listOf("Yes", "No", "Show licences"), notification.actions.map { it.templatePresentation.text })
    assertEquals(mapOf("outcome" to CubeConvertOutcome.SUCCESS_INSTALL_PROPOSED), events("project.converted").single().data)
    // Once the project is converted, the conversion action is hidden.
    assertFalse(visible(CONVERT))
  }

  @Test
  fun `install for the current toolchain lists the missing bundles, then nothing`() {
    cube("--json", "bundle", "init", "--no", "--project", "cmake@3.28.1")
    open()
    run(INSTALL_CURRENT)
    // The version pinned at init, 3.28.1, is proposed rather than 3.31.6.
    assertEquals("Install cmake@3.28.1 for the toolchain Default?", notification.content)
    cube("bundle", "install", "cmake@3.28.1", "--yes")
    // The second run sees the install that cube did outside the IDE, so the missing bundles are
    // read again on each run.
    run(INSTALL_CURRENT)
    assertEquals("All cube bundles are installed.", notification.content)
  }

  @Test
  fun `install for active toolchains gathers per machine and fails Docker`() {
    cube("--json", "bundle", "init", "--no", "--project", "cmake")
    open("Default=local", "Local2=local", "Remote=ssh:dev@buildhost:22", "Box=docker")
    assertTrue(visible(INSTALL_ACTIVE))
    run(INSTALL_ACTIVE)
    // The two local toolchains share one line and the SSH machine has its own, while the Docker
    // toolchain gets an error line instead of a proposal; the count of 3 equals the three lines.
    assertEquals(
      "Install cmake@3.31.6 for the toolchains Default, Local2?<br>Install cmake@3.31.6 for the toolchain Remote?<br>" +
      "Box: bundles are not installed into Docker toolchains; add them to the image", notification.content)
    assertEquals(mapOf("request_count" to 3), events("bundle.install.proposed").single().data)
  }

  @Test
  fun `Yes installs through a terminal tab`() {
    cube("--json", "bundle", "init", "--no", "--project", "cmake")
    open()
    run(INSTALL_CURRENT)
    click(notification, "Yes")
    // The local install reaches the frontend as a single terminal request for machine localhost.
    val request = frontend.terminalRequests.single()
    assertEquals("localhost", request.machineId)
    assertEquals("$cubeDir/cube bundle install cmake@3.31.6 --yes", request.command)
    assertTrue(request.requestFocus)
    // The bundle.json under $CUBE_HOME shows that the command actually ran in the tab.
    assertTrue(File(System.getenv("CUBE_HOME"), "bundles/cmake/3.31.6/bundle.json").exists())
    assertEquals(mapOf("request_count" to 1), events("bundle.install.confirmed").single().data)
  }

  @Test
  fun `Yes runs a cube whose path has a space`() {
    // A symlink inside a directory whose name has a space; the finished install shows the path
    // reached the shell intact.
    val wrapper = Files.createSymbolicLink(dir.resolve("cube dir").createDirectories().resolve("cube"), Path.of("$cubeDir/cube"))
    Stm32SettingsState.getInstance().cubeWrapperLocation = wrapper.toString()
    cube("--json", "bundle", "init", "--no", "--project", "cmake")
    open()
    run(INSTALL_CURRENT)
    click(notification, "Yes")
    assertTrue(File(System.getenv("CUBE_HOME"), "bundles/cmake/3.31.6/bundle.json").exists())
  }

  @Test
  fun `Yes on an SSH toolchain builds the tab directly`() {
    cube("--json", "bundle", "init", "--no", "--project", "cmake")
    open("Remote=ssh:dev@buildhost:22")
    run(INSTALL_CURRENT)
    click(notification, "Yes")
    // For SSH the host opens the tab itself, named after host and port, and the frontend receives
    // no request.
    val tab = TerminalToolWindowManager.getInstance(project).terminalWidgets.single()
    assertEquals("Cube: buildhost:22", tab.tabName)
    assertTrue(tab.output.any { it.startsWith("Installed cmake@3.31.6") })
    assertTrue(frontend.terminalRequests.isEmpty())
  }

  @Test
  fun `Show licences sends one section per request to the frontend`() {
    cube("--json", "bundle", "init", "--no", "--project", "cmake")
    open()
    run(INSTALL_CURRENT)
    click(notification, "Show licence")
    // One install request gives one section, titled with the toolchain's name.
    val section = frontend.licenseRequests.single().sections.single()
    assertEquals("Default", section.title)
    assertEquals(listOf("cmake@3.31.6"), section.licenses.map { "${it.name}@${it.version}" })
  }

  @Test
  fun `Open terminal opens a tab for the current toolchain, disabled for Docker`() {
    open("Ubuntu=wsl:Ubuntu")
    run(OPEN_TERMINAL)
    val request = frontend.terminalRequests.single()
    // The WSL shell starts through wsl.exe with the distribution name, and no command is sent, so
    // only the tab opens.
    assertEquals(listOf("wsl.exe", "-d", "Ubuntu"), request.shellCommand)
    assertEquals("Cube: Ubuntu", request.tabName)
    assertNull(request.command)
    // Closes the WSL project and stops its frontend before open assigns new ones.
    closeProject()
    open("Box=docker")
    // With a Docker toolchain the action stays visible but does not execute.
    assertFalse(run(OPEN_TERMINAL))
    assertTrue(visible(OPEN_TERMINAL))
  }

  @Test
  fun `CMake runs with cube's cmake, or fails with a fix that installs it`() {
    cube("--json", "bundle", "init", "--no", "--project", "cmake")
    open()
    // Opening runs CMake; cmake is only declared, so resolving it fails and the console holds one
    // error with one fix.
    val message = CMakeWorkspace.getInstance(project).console.messages.single()
    assertEquals(CMakeMessage.MessageLevel.ERROR, message.level)
    assertTrue(message.text.startsWith("Cannot resolve the cube bundle cmake: cube failed (exit code 1)"))
    CMakeWorkspace.getInstance(project).console.fixes.single().action()
    Application.awaitIdle()
    assertEquals("Install cmake@3.31.6 for the toolchain Default?", notification.content)
    click(notification, "Yes")
    // After Yes installs cmake, the build's PATH begins with that bundle's bin directory.
    val path = CMakeWorkspace.getInstance(project).build()!!.additionalEnvironment.getValue("PATH")
    assertTrue(path.startsWith(File(System.getenv("CUBE_HOME"), "bundles/cmake/3.31.6/bin").path))
  }

  @Test
  fun `missing bundles are warned about before generation`() {
    cube("--json", "bundle", "init", "--no", "--project", "cmake", "programmer")
    cube("bundle", "install", "cmake", "--yes")
    open()
    val message = CMakeWorkspace.getInstance(project).console.messages.single()
    // Only programmer is reported because cmake was installed; the message points at the bundles
    // store file.
    assertEquals("Cube bundles are not installed: programmer@2.19.0", message.text)
    assertEquals(getBundlesStore(dir).toFile(), message.file)
    CMakeWorkspace.getInstance(project).console.fixes.single().action()
    Application.awaitIdle()
    assertEquals("Install programmer@2.19.0 for the toolchain Default?", notification.content)
  }

  @Test
  fun `terminals get cube on PATH`() {
    cube("--json", "bundle", "init", "--no", "--project", "cmake")
    open()
    val systemPath = System.getenv("PATH")
    // With no location set, the directory of cube found on PATH is appended after the system PATH.
    assertEquals("$systemPath:$cubeDir", terminalPath())
    Stm32SettingsState.getInstance().cubeWrapperLocation = "$cubeDir/cube"
    // A configured location puts its directory first instead; each new session reads the setting,
    // so no reopen is needed.
    assertEquals("$cubeDir:$systemPath", terminalPath())
    Stm32SettingsState.getInstance().cubeWrapperLocation = "$cubeDir/catalogue.json"
    // With the location on catalogue.json, PATH stays the system one.
    assertEquals(systemPath, terminalPath())
  }

  private fun terminalPath() = TerminalToolWindowManager.getInstance(project)
    .createNewSession(LocalTerminalDirectRunner(project), TerminalTabState(), null).shellEnvironment["PATH"]

  @Test
  fun `the switches hide the plug-in and stop its CMake step`() {
    cube("--json", "bundle", "init", "--no", "--project", "cmake")
    open()
    AdvancedSettings.setBoolean("stm32.cube.wrapper.cmake.enabled", false)
    // Turning the advanced setting off removes the PATH that the CMake step adds.
    assertNull(CMakeWorkspace.getInstance(project).build()!!.additionalEnvironment["PATH"])
    Registry.get("stm32.cube.wrapper.enabled").setValue(false)
    // Turning the registry switch off hides the group and actions, hides the CMake option and
    // makes resolve fail with this message.
    assertFalse(visible("CubeWrapperActionGroup") || visible(OPEN_TERMINAL) || visible(CONVERT))
    assertFalse(service<CubeAdvancedOptionService>().isCmakeVisible())
    assertEquals("Cube wrapper is disabled", runBlocking { resolveCubeBundleLocally(dir, "cmake") }.exceptionOrNull()?.message)
  }

  @Test
  fun `public calls resolve, show and read stores`() {
    cube("--json", "bundle", "init", "--no", "--project", "cmake@3.28.1")
    cube("bundle", "install", "cmake@3.28.1", "--yes")
    open()
    // Resolve follows the project's pin 3.28.1 and points PATH into that install, while show
    // returns 3.31.6 for the same name.
    val resolved = runBlocking { resolveCubeBundleLocally(dir, "cmake") }.getOrThrow()
    assertEquals(CubeBundle("cmake", "3.28.1"), resolved.bundle)
    assertTrue(resolved.path!!.startsWith(File(System.getenv("CUBE_HOME"), "bundles/cmake/3.28.1/bin").path))
    val environment = com.intellij.clion.stm32.core.getLocalCPPEnvironment().getOrThrow()
    assertEquals(CubeShowResult("cmake", "3.31.6"), runBlocking { showCubeBundle(environment, dir, "cmake") }.getOrThrow())
    assertEquals(listOf(CubeBundleSpec("cmake", "3.28.1")), readBundlesStore(dir).bundles)
    // The lock store holds one resolved entry, for the platform linux-x86_64.
    assertEquals("linux-x86_64", readBundlesLockStore(dir).resolved.single().platform)
  }

  @Test
  fun `a declined trust dialog stops the conversion before cube runs`() {
    // Two n answers decline the trust dialogs; because answers are given, open also marks the
    // directory untrusted.
    open(answers = "n\nn\n")
    run(CONVERT)
    // No store was written and no notification shown, so cube did not run.
    assertFalse(getBundlesStore(dir).exists())
    assertTrue(Notifications.Bus.shown.isEmpty())
    assertEquals("The project is not trusted, so cube does not run in it",
                 runBlocking { resolveCubeBundleLocally(dir, "cmake") }.exceptionOrNull()?.message)
  }

  @Test
  fun `statistics go to the registered group`() {
    open()
    run(CONVERT)
    // Every event uses the plug-in's group id, and a conversion logs exactly these three events in
    // this order.
    assertTrue(EventLogGroup.events.all { it.groupId == "clion.stm32.cube.wrapper" })
    assertEquals(listOf("bundle.install.proposed", "bundle.install.request.proposed", "project.converted"), EventLogGroup.events.map { it.eventId })
  }
}
