/*
 * Holds a name and version pair that kotlinx.serialization can encode and decode.
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.Serializable

@Serializable
data class CubeBundle(
  val name: String,
  val version: String,
)
