// Stand-in for the IDE platform (editors): documents open in editors and their files. Nothing edits files here, so
// no document is open.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile

class Document(val file: VirtualFile, var text: String)

@Service
class FileDocumentManager {
  val openDocuments = mutableListOf<Document>()

  fun getFile(document: Document): VirtualFile = document.file

  fun saveDocuments(filter: (Document) -> Boolean) {
    openDocuments.filter(filter).forEach { it.file.toNioPath().toFile().writeText(it.text) }
  }

  companion object {
    fun getInstance(): FileDocumentManager = service()
  }
}
