/*
 * Treats a project as STM32 only when cube support is enabled, the project directory can be
 * guessed, and at least one of the two bundle store files exists there.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.clion.stm32.core.STM32ProjectDetection
import com.intellij.clion.stm32.core.guessNioDir
import com.intellij.openapi.project.Project
import kotlin.io.path.exists

class CubeWrapperProjectDetection : STM32ProjectDetection {
  override fun isSTM32Project(project: Project): Boolean {
    return project.isCubeWrapperProject()
  }
}

fun Project.isCubeWrapperProject(): Boolean {
  if (!CubeConfiguration.isEnabled()) return false
  val projectDirectory = guessNioDir() ?: return false

  // Only existence is checked, so a file that fails to parse still marks the project.
  return getBundlesStore(projectDirectory).exists() || getBundlesLockStore(projectDirectory).exists()
}
