package com.intellij.clion.stm32.wrapper.shared

import kotlinx.serialization.Serializable

/**
 * One bundle's licences as `cube --json bundle license` prints them.
 */
@Serializable
data class CubeBundleLicenses(
  val name: String,
  val version: String,
  val licenses: List<String> = emptyList(),
)
