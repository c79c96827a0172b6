// Stand-in for the IDE platform (virtual file system): files as last seen on disk, seen anew on refresh.
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.ManagingFS
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class VirtualFile internal constructor(private val path: Path) {
  var timeStamp: Long = stamp()
    private set

  fun toNioPath(): Path = path

  /**
   * Both arguments are ignored and the stamp is read again at once on the calling thread, while
   * the platform refreshes asynchronously when asked to.
   */
  fun refresh(asynchronous: Boolean, recursive: Boolean) {
    val stamp = stamp()
    if (stamp != timeStamp) {
      timeStamp = stamp
      ManagingFS.getInstance().modificationCount++
    }
  }

  private fun stamp() = if (Files.exists(path)) Files.getLastModifiedTime(path).toMillis() else -1

  override fun equals(other: Any?) = other is VirtualFile && other.path == path

  override fun hashCode() = path.hashCode()

  override fun toString() = path.toString()
}

object VfsUtil {
  private val files = ConcurrentHashMap<Path, VirtualFile>()

  fun findFile(path: Path, refreshIfNeeded: Boolean): VirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    if (!Files.exists(normalized)) return null
    return files.getOrPut(normalized) { VirtualFile(normalized) }.also { if (refreshIfNeeded) it.refresh(false, false) }
  }
}
