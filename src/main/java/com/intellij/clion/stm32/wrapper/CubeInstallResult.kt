/*
 * Deserializes the JSON Result field and offers bundlesToInstall, a getter that walks
 * result.ok.specification again on every access.
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CubeInstallResult(
    @SerialName("Result") val result: CubeBundlesInstalled = CubeBundlesInstalled()
) {
    val bundlesToInstall get() = result.ok.specification.bundlesToInstall
}
