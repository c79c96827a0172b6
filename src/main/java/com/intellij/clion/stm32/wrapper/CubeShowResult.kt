/*
 * Serializable record holding only a name and a version string.
 */
package com.intellij.clion.stm32.wrapper

import kotlinx.serialization.Serializable

@Serializable
data class CubeShowResult(
    val name: String,
    val version: String,
)
