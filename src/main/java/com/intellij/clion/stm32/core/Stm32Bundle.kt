package com.intellij.clion.stm32.core

import com.intellij.DynamicBundle
import org.jetbrains.annotations.PropertyKey

private const val BUNDLE = "messages.Stm32Bundle"

/**
 * Texts of the STM32 plug-ins, read from messages/Stm32Bundle.properties.
 */
object Stm32Bundle : DynamicBundle(BUNDLE) {
  fun message(@PropertyKey(resourceBundle = BUNDLE) key: String, vararg params: Any): String = getMessage(key, *params)
}
