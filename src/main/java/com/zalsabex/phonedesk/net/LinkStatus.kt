package com.zalsabex.phonedesk.net

/** What the phone should show as the link comes up. */
sealed interface LinkStatus {
    /** Pairing has to be done again, for the given reason. */
    data class PairingNeeded(val reason: String) : LinkStatus

    /** Still coming up with the named PC. */
    data class Connecting(val pcName: String) : LinkStatus

    /** Linked to the named PC. */
    data class Connected(val pcName: String) : LinkStatus

    /** There is no pairing. */
    data object NotPaired : LinkStatus
}
