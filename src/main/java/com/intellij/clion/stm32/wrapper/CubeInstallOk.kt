/*
 * Wraps the install specification read from the JSON key InstallSpecification, falling back to a
 * default-constructed specification when the key is absent.
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CubeInstallOk(
  @SerialName("InstallSpecification")
  val specification: CubeInstallSpecification = CubeInstallSpecification()
)
