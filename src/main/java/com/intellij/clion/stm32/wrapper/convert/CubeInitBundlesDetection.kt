package com.intellij.clion.stm32.wrapper.convert

import com.intellij.clion.stm32.core.Stm32Compiler
import com.intellij.clion.stm32.core.Stm32ProjectInfoProvider
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace

/**
 * The method that performs non-trivial activity related to [CMakeWorkspace] (namely [CMakeWorkspace.isInitialized]),
 * so it should be called only off the EDT.
 */
@RequiresBackgroundThread
internal fun detectInitBundles(project: Project): List<String> = buildList {
  // Added only when the CMake workspace has already been initialized.
  if (CMakeWorkspace.getInstance(project).isInitialized()) add("cmake")

  // Adds the toolchain bundle that matches the detected compiler. If no project info is detected,
  // nothing is added, so the list may be empty.
  when (Stm32ProjectInfoProvider.detect(project)?.compiler) {
    Stm32Compiler.GCC -> add("gnu-tools-for-stm32")
    Stm32Compiler.CLANG -> add("st-arm-clang")
    null -> {}
  }
}
