/*
 * Pairs a failure reason with the C++ environments it concerns.
 */
package com.intellij.clion.stm32.wrapper.install

import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

data class FailedInstallationRequest(val reason: String, val envs: List<CPPEnvironment>)
