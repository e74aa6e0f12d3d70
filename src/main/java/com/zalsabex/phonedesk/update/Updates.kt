package com.zalsabex.phonedesk.update

import kotlinx.coroutines.flow.MutableStateFlow

/** The published state of the self-update. */
sealed interface UpdateState {
  data object None : UpdateState

  data class Available(
    val update: AppUpdate,
  ) : UpdateState

  data class Installing(
    val update: AppUpdate,
  ) : UpdateState

  /** Install access is missing for [update]. */
  data class NeedsPermission(
    val update: AppUpdate,
  ) : UpdateState

  data class Failed(
    val update: AppUpdate,
    val reason: String,
  ) : UpdateState
}

data class AppUpdate(
  val versionCode: Int,
  val versionName: String,
  val url: String,
  val sha256: String,
  val notes: String,
)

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
