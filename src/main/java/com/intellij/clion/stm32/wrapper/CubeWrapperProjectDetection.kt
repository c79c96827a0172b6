package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.core.STM32ProjectDetection
import com.intellij.openapi.project.Project

class CubeWrapperProjectDetection : STM32ProjectDetection {
  /**
   * Any cube wrapper project counts as an STM32 project.
   */
  override fun isSTM32Project(project: Project): Boolean {
    return project.isCubeWrapperProject()
  }
}
