package com.intellij.clion.stm32.core

import com.intellij.openapi.project.Project

/**
 * Extension that tells whether a project is an STM32 project; one that says yes is enough.
 */
interface STM32ProjectDetection {
  fun isSTM32Project(project: Project): Boolean
}
