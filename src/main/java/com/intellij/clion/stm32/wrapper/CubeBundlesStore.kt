/*
 * Serializable list of bundle specs; a missing field decodes to an empty list.
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.Serializable

@Serializable
data class CubeBundlesStore(val bundles: List<CubeBundleSpec> = emptyList())
