// Stand-in for the IDE platform (tool window contents): tabs and the selected one.
package com.intellij.ui.content

import com.intellij.openapi.util.UserDataHolderBase

class Content(val displayName: String) : UserDataHolderBase()

class ContentManager {
  val contents = mutableListOf<Content>()
  var selectedContent: Content? = null
    private set

  fun setSelectedContent(content: Content, requestFocus: Boolean) {
    selectedContent = content
    println("Terminal tab '${content.displayName}' selected${if (requestFocus) " and focused" else ""}")
  }
}
