/*
 * Reads the Cube wrapper switches from the IntelliJ registry and advanced settings, and holds a
 * shared failure for callers to return when it is disabled.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.util.registry.Registry

object CubeConfiguration {
  /**
   * Built once, so every caller gets the same exception instance.
   */
  val cubeDisabledResult = Result.failure<Nothing>(IllegalStateException("Cube wrapper is disabled"))

  /**
   * Because it is inline, onDisabled can use a non-local return to exit the calling function.
   */
  inline fun whenDisabled(onDisabled: () -> Unit) {
      if (!isEnabled()) onDisabled()
  }

  fun isEnabled() : Boolean {
    return Registry.get("stm32.cube.wrapper.enabled").asBoolean()
  }

  fun isCMakeResolutionEnabled(): Boolean {
    return AdvancedSettings.getBoolean("stm32.cube.wrapper.cmake.enabled")
  }
}
