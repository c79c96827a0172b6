package com.intellij.clion.stm32.core

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.toolchains.PathPolicy

/**
 * Application-wide STM32 settings.
 */
@Service
class Stm32SettingsState {
  /**
   * The cube executable chosen by the user; null means it is looked up on PATH.
   */
  var cubeWrapperLocation: String? = null

  /**
   * The configured location, else the cube executable found on the PATH of the [environment]'s machine.
   */
  fun getOrDetectCubeWrapper(environment: CPPEnvironment): String? =
    cubeWrapperLocation ?: findCubeOnPath(environment.toolSet.createEnvironmentMap(PathPolicy.APPEND)["PATH"])?.toString()

  companion object {
    fun getInstance(): Stm32SettingsState = service()
  }
}
