/*
 * Serializable list of resolved bundles; with no default, decoding requires the field.
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.Serializable

@Serializable
data class CubeBundlesLockStore(val resolved: List<CubeResolvedBundle>)
