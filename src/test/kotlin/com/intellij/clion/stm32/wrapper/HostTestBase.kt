package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.core.Stm32SettingsState
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.LoggedEvent
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.Application
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.registry.Registry
import example.Frontend
import example.startHost
import java.io.File
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/**
 * Opens a fresh STM32 project (CMakeLists.txt, cmake/gcc-arm-none-eabi.cmake) in the host stand-in, with the plug-in
 * loaded from plugin.xml, the example's frontend collecting its requests and the cube stand-in on PATH working in an
 * empty $CUBE_HOME.
 */
abstract class HostTestBase {
  @TempDir
  lateinit var dir: Path
  lateinit var project: Project
  lateinit var frontend: Frontend

  @BeforeEach
  fun resetHost() {
    File(System.getenv("CUBE_HOME")).deleteRecursively()
    Notifications.Bus.shown.clear()
    EventLogGroup.events.clear()
    Stm32SettingsState.getInstance().cubeWrapperLocation = null
    Registry.get("stm32.cube.wrapper.enabled").setValue(true)
    AdvancedSettings.setBoolean("stm32.cube.wrapper.cmake.enabled", true)
    dir.resolve("CMakeLists.txt").writeText("cmake_minimum_required(VERSION 3.22)\n")
    dir.resolve("cmake").createDirectories().resolve("gcc-arm-none-eabi.cmake").writeText("set(CMAKE_C_COMPILER arm-none-eabi-gcc)\n")
  }

  @AfterEach
  fun closeProject() {
    if (::frontend.isInitialized) frontend.stop()
    if (::project.isInitialized) ProjectManager.closeProject(project)
  }

  /** Opens the project; [answers] are the user's replies to trust dialogs, none meaning the project is trusted. */
  fun open(vararg toolchains: String, answers: String? = null) {
    TrustedProjects.setProjectTrusted(dir, answers == null)
    Application.input = (answers ?: "").reader().buffered()
    startHost(dir, toolchains.toList()).let { (project, frontend) -> this.project = project; this.frontend = frontend }
  }

  /** Runs the cube stand-in in the project directory, as a user would before opening it. */
  fun cube(vararg args: String) {
    val process = ProcessBuilder(listOf("cube") + args).directory(dir.toFile()).inheritIO().start()
    check(process.waitFor() == 0) { "cube ${args.toList()} failed" }
  }

  fun run(actionId: String): Boolean = ActionManager.getInstance().tryToExecute(actionId, project).also { Application.awaitIdle() }

  fun visible(actionId: String): Boolean =
    ActionManager.getInstance().update(ActionManager.getInstance().getAction(actionId)!!, project).isVisible

  fun click(notification: Notification, actionText: String) {
    notification.click(notification.actions.indexOfFirst { it.templatePresentation.text == actionText }, project)
    Application.awaitIdle()
  }

  val notification: Notification get() = Notifications.Bus.shown.last()

  fun events(eventId: String): List<LoggedEvent> = EventLogGroup.events.filter { it.eventId == eventId }

  /** An executable script standing in for a misbehaving cube. */
  fun script(body: String): String =
    dir.resolve("fake-cube").apply { writeText("#!/bin/sh\n$body\n"); toFile().setExecutable(true) }.toString()

  companion object {
    const val CONVERT = "STM32CubeWrapper.ConvertToWrapperProject"
    const val INSTALL_CURRENT = "STM32CubeWrapper.InstallBundlesForCurrentToolchain"
    const val INSTALL_ACTIVE = "STM32CubeWrapper.InstallBundlesForActiveToolchains"
    const val OPEN_TERMINAL = "STM32CubeWrapper.OpenTerminal"
  }
}
