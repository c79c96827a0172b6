/*
 * Builds the paths of the bundle store files under the project's .settings directory and decodes
 * them from JSON. Both readers share one Json that ignores unknown keys, so extra fields do not
 * fail decoding. A missing file or malformed JSON throws from readText or decodeFromString.
 */
package com.intellij.clion.stm32.wrapper

import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import java.nio.file.Path

const val DOT_SETTINGS = ".settings"
const val BUNDLES_STORE = "bundles.store.json"
const val BUNDLES_LOCK_STORE = "bundles-lock.store.json"

private val lockJson = Json {
  ignoreUnknownKeys = true
}

fun getBundlesDir(projectDirectory: Path): Path =
  projectDirectory.resolve(DOT_SETTINGS)

fun getBundlesStore(projectDirectory: Path): Path =
  projectDirectory.resolve(DOT_SETTINGS).resolve(BUNDLES_STORE)

fun getBundlesLockStore(projectDirectory: Path): Path =
  projectDirectory.resolve(DOT_SETTINGS).resolve(BUNDLES_LOCK_STORE)

fun readBundlesStore(projectDirectory: Path): CubeBundlesStore =
  lockJson.decodeFromString(CubeBundlesStore.serializer(), getBundlesStore(projectDirectory).readText())

fun readBundlesLockStore(projectDirectory: Path): CubeBundlesLockStore =
  lockJson.decodeFromString(CubeBundlesLockStore.serializer(), getBundlesLockStore(projectDirectory).readText())
