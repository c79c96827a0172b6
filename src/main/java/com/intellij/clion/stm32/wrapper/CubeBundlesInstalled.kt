/*
 * Serializable holder that maps the JSON key "Ok" to a CubeInstallOk via its custom serializer.
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CubeBundlesInstalled(
  @SerialName("Ok")
  @Serializable(with = CubeInstallOkSerializer::class)
  val ok: CubeInstallOk = CubeInstallOk()
)
