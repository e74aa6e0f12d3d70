/*
 * Holds one offered update, carried by every UpdateState except None.
 */
package com.zalsabex.phonedesk.update

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String,
    val notes: String,
)
