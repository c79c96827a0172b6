package com.intellij.clion.stm32.wrapper

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector

class CubeWrapperUsagesCollector : CounterUsagesCollector() {
  /**
   * Events reported through this collector are registered under GROUP.
   */
  override fun getGroup(): EventLogGroup = GROUP
}
