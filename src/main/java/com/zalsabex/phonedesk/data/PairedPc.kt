package com.zalsabex.phonedesk.data

/** A PC this phone is paired with. */
data class PairedPc(
    val pcId: String,
    val pcName: String,
    val hosts: List<String>,
    val port: Int,
    val fingerprint: String,
    val deviceKey: String,
)
