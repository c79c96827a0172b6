/*
 * Serializable name-and-version record whose data-class equality compares both fields together.
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.Serializable

@Serializable
data class CubeBundleSpec(
  val name: String,
  val version: String,
)
