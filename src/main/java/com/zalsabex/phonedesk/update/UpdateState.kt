package com.zalsabex.phonedesk.update

/**
 * The published state of the self-update.
 *
 * Each state except None carries the update it concerns, so retries can reuse it.
 */
sealed interface UpdateState {
    data object None : UpdateState
    data class Available(val update: AppUpdate) : UpdateState
    /** Install access is missing for [update]. */
    data class NeedsPermission(val update: AppUpdate) : UpdateState
    data class Installing(val update: AppUpdate) : UpdateState
    data class Failed(val update: AppUpdate, val reason: String) : UpdateState
}
