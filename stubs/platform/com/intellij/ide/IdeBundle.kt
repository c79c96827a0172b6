// Stand-in for the IDE platform's own texts.
package com.intellij.ide

import com.intellij.DynamicBundle

object IdeBundle : DynamicBundle("messages.IdeBundle") {
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
