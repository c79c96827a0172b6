/*
 * Serializable record of a resolved bundle's name, version, platform and selecting specs (key
 * selected_by).
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CubeResolvedBundle(
    val name: String,
    val version: String,
    val platform: String,
    @SerialName("selected_by") val selectedBy: List<CubeBundleSpec>,
)
