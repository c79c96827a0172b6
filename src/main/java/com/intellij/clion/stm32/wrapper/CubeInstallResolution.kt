/*
 * Maps the JSON key BundlesInstalled to a CubeBundlesInstalled, falling back to a default instance
 * when the key is absent.
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CubeInstallResolution(
    @SerialName("BundlesInstalled") val bundlesInstalled: CubeBundlesInstalled = CubeBundlesInstalled()
)
