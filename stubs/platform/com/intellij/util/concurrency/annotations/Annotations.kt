// Stand-in for the IDE platform (threading annotations).
package com.intellij.util.concurrency.annotations

annotation class RequiresEdt

annotation class RequiresBackgroundThread
