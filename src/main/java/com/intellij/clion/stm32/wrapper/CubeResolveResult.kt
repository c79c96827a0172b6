package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.Serializable

/**
 * Keys in exported may differ in case; the path accessor tolerates this.
 */
@Serializable
data class CubeResolveResult(val command: List<String>, val bundle: CubeBundle, val exported: Map<String, String>)
