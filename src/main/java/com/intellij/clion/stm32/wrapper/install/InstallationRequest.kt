/*
 * Pairs Cube bundle specs with the environments to install them into, rejecting at construction an
 * empty list, environments on different machines, or any Docker toolset.
 */
package com.intellij.clion.stm32.wrapper.install

import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment

/**
 * The set of [envs] share a single host and have the same Cube bundles installed into them.
 */
data class InstallationRequest(val bundleSpecs: List<String>, val envs: List<CPPEnvironment>) {

  constructor(bundleSpecs: List<String>, env: CPPEnvironment) : this(bundleSpecs, listOf(env))

  init {
    require(envs.isNotEmpty()) { "InstallationRequest must contain at least one environment" }
    require(envs.all { it.machineId == envs.first().machineId }) {
      "All environments must share a host: ${envs.toolchainNamesPhrase()}"
    }
    require(!envs.any { it.toolSet.isDocker }) {
      "Docker environments are not supported for installation: ${envs.toolchainNamesPhrase()}"
    }
  }

  /**
   * Any element stands for the whole list, since init has proved the list non-empty and every
   * machineId equal.
   */
  val representativeEnvironment: CPPEnvironment get() = envs.first()

  val toolchainNames: Collection<String> get() = envs.toolchainNames()
}
