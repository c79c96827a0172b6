package com.intellij.clion.stm32.core

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment
import com.jetbrains.cidr.cpp.toolchains.CPPToolchains
import java.nio.file.Path

/**
 * The environment of the first toolchain that runs on this machine; a failure when there is none.
 */
fun getLocalCPPEnvironment(): Result<CPPEnvironment> {
  val toolchain = CPPToolchains.getInstance().toolchains.firstOrNull { !it.toolSet.kind.isRemoteLike }
                  ?: return Result.failure(IllegalStateException(Stm32Bundle.message("cube.wrapper.no.toolchain")))
  return Result.success(CPPEnvironment(toolchain))
}

fun Project.guessNioDir(): Path? = ProjectUtil.guessProjectDir(this)?.toNioPath()
