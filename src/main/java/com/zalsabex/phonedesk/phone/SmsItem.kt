/*
 * One text message as SmsRepository reads it and serializes to JSON.
 */
package com.zalsabex.phonedesk.phone

data class SmsItem(
    val id: Long,
    val address: String,
    val body: String,
    val date: Long,
    val box: String,   // "inbox" | "sent"
    val read: Boolean,
)
