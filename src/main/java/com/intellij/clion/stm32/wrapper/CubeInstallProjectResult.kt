/*
 * Serializable root of an install result, read from the key resolution_result and falling back to
 * a default resolution when that key is absent.
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Хранилище свойств конвертации проекта */

@Serializable
data class CubeInstallProjectResult(
  @SerialName("resolution_result")
  val resolutionResult: CubeInstallResolution = CubeInstallResolution()
) {
  /**
   * Recomputed on each access by walking the nested resolution down to its bundle list, so it is
   * not stored separately.
   */
  val bundlesToInstall: List<CubeBundleToInstall>
    get() = resolutionResult.bundlesInstalled.ok.specification.bundlesToInstall
}
