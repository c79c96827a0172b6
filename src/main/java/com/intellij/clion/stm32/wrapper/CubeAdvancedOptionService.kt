package com.intellij.clion.stm32.wrapper

import com.intellij.openapi.components.Service

/**
 * Light service created by the platform. Each call reads CubeConfiguration anew, so the answer
 * follows its current state.
 */
@Service
class CubeAdvancedOptionService {
  /**
   * Controls whether the CMake option is visible.
   *
   * @return whether the CMake option should be exposed, i.e. whether [CubeConfiguration] is enabled.
   */
  fun isCmakeVisible(): Boolean = CubeConfiguration.isEnabled()
}
