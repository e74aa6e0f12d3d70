package com.zalsabex.phonedesk.update

import kotlinx.coroutines.flow.MutableStateFlow

object Updates {
  /**
   * Starts at None; Updater writes it from IO threads, which a MutableStateFlow allows.
   */
  val state = MutableStateFlow<UpdateState>(UpdateState.None)

  /** The update in play, or null when there is none. */
  val pending: AppUpdate?
    get() =
      when (val s = state.value) {
        is UpdateState.Available -> s.update
        is UpdateState.NeedsPermission -> s.update
        is UpdateState.Installing -> s.update
        is UpdateState.Failed -> s.update
        UpdateState.None -> null
      }
}
