// Stand-in for the IDE platform's CMake support: console messages and the files a CMake model depends on.
package com.jetbrains.cidr.cpp.cmake.model

import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path

data class CMakeMessage(val level: MessageLevel, val file: File?, val line: Int?, val text: String) {
  enum class MessageLevel { ERROR, WARNING, INFO }
}

interface CMakeCommonDependencyFileProvider {
  fun getDependencyFiles(project: Project, projectDir: Path): List<Path>
}
