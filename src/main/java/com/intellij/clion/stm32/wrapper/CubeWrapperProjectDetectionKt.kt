@file:JvmName("CubeWrapperProjectDetectionKt")

package com.intellij.clion.stm32.wrapper

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import kotlin.io.path.exists

/**
 * False when the feature is off or the project directory cannot be guessed; otherwise either store
 * file is enough.
 */
fun Project.isCubeWrapperProject(): Boolean {
  if (!CubeConfiguration.isEnabled()) return false
  val projectDirectory = ProjectUtil.guessProjectDir(this)?.toNioPath() ?: return false

  return getBundlesStore(projectDirectory).exists() || getBundlesLockStore(projectDirectory).exists()
}
