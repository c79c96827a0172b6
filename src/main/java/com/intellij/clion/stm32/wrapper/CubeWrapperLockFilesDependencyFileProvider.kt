/*
 * Reports both bundle store files as CMake dependency files, but only for cube wrapper projects.
 * Every other project gets an empty list.
 */
package com.intellij.clion.stm32.wrapper

import com.intellij.openapi.project.Project
import com.jetbrains.cidr.cpp.cmake.model.CMakeCommonDependencyFileProvider
import java.nio.file.Path

class CubeWrapperLockFilesDependencyFileProvider : CMakeCommonDependencyFileProvider {
  override fun getDependencyFiles(project: Project, projectDir: Path): List<Path> =
    if (project.isCubeWrapperProject()) {
      listOf(getBundlesStore(projectDir), getBundlesLockStore(projectDir))
    }
    else {
      emptyList()
    }
}
