// Stand-in for the IDE platform (progress): blocking bridges and the scope of the running action.
package com.intellij.openapi.progress

import com.intellij.openapi.application.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)

fun <T> runBlockingMaybeCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)

fun currentThreadCoroutineScope(): CoroutineScope = Application.coroutineScope
