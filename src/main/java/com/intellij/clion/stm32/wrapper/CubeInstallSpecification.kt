/*
 * Holds the bundles to install, read from the JSON key bundles_to_install; the list is empty when
 * that key is missing.
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CubeInstallSpecification(
    @SerialName("bundles_to_install") val bundlesToInstall: List<CubeBundleToInstall> = emptyList()
)
