package com.zalsabex.phonedesk.phone

/** The phone's call state as the PC sees it. */
data class CallEvent(val state: String, val number: String?, val direction: String)
