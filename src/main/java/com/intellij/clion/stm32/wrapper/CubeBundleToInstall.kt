/*
 * Serializable record pairing a name with a version, both required when decoding.
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.Serializable

@Serializable
data class CubeBundleToInstall(
  val name: String,
  val version: String,
)
