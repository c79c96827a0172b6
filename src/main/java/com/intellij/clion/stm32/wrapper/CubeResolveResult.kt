package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.Serializable

/**
 * Keys in exported may differ in case; the path accessor tolerates this.
 */
@Serializable
data class CubeResolveResult(val command: List<String>, val bundle: CubeBundle, val exported: Map<String, String>)

// Falls back to a case-insensitive lookup of the PATH variable
val CubeResolveResult.path: String?
  get() = exported["PATH"] ?: exported.keys.firstOrNull { it.uppercase() == "PATH" }?.let { exported[it] }
