// Stand-in for the IDE platform (virtual file system): its modification counter and refresh queue.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile

@Service
class ManagingFS {
  @Volatile
  var modificationCount: Long = 0

  companion object {
    fun getInstance(): ManagingFS = service()
  }
}

@Service
class RefreshQueue {
  fun refresh(async: Boolean, files: List<VirtualFile>) {
    if (async) Thread { files.forEach { it.refresh(true, true) } }.start() else files.forEach { it.refresh(false, true) }
  }

  companion object {
    fun getInstance(): RefreshQueue = service()
  }
}
