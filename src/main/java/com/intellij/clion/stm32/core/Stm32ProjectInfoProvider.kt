package com.intellij.clion.stm32.core

import com.intellij.openapi.project.Project
import kotlin.io.path.exists

enum class Stm32Compiler(val toolchainFile: String) {
  GCC("gcc-arm-none-eabi.cmake"),
  CLANG("starm-clang.cmake")
}

data class Stm32ProjectInfo(val compiler: Stm32Compiler)

object Stm32ProjectInfoProvider {
  /**
   * Reads the compiler from the CMake toolchain file that an STM32 project keeps under cmake/; null when it has none.
   */
  fun detect(project: Project): Stm32ProjectInfo? {
    val cmakeDir = project.guessNioDir()?.resolve("cmake") ?: return null
    return Stm32Compiler.entries.firstOrNull { cmakeDir.resolve(it.toolchainFile).exists() }?.let { Stm32ProjectInfo(it) }
  }
}
