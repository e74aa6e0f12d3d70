package com.zalsabex.phonedesk.ui

import androidx.compose.ui.graphics.Color

/**
 * PhoneDesk brand palette.
 *
 * Mapping to Material roles:
 *   orange → primary      slate → secondary
 *   red    → error
 */
object Brand {
    /**
     * Primary in the light scheme; Red is its error colour and Slate its secondary.
     */
    val Orange = Color(0xFFFE4A23)
    val Red = Color(0xFFED1C24)
    val Slate = Color(0xFF47525A)

    /**
     * Green and Amber are not mapped to any Material role.
     */
    val Green = Color(0xFF1E9E5A)

    val Amber = Color(0xFFE8A317)
}
