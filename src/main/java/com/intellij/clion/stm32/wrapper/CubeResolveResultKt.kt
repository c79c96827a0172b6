@file:JvmName("CubeResolveResultKt")

package com.intellij.clion.stm32.wrapper

// Falls back to a case-insensitive lookup of the PATH variable
val CubeResolveResult.path: String?
  get() = exported["PATH"] ?: exported.keys.firstOrNull { it.uppercase() == "PATH" }?.let { exported[it] }
