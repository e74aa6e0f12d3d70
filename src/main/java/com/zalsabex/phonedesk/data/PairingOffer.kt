/*
 * Turns a scanned pair link, or a typed address and code, into a PairingOffer, and returns null
 * when a required piece is missing or malformed. Link offers carry the PC id, name and
 * fingerprint, while typed offers have an empty id and a null fingerprint.
 */
package com.zalsabex.phonedesk.data

import android.net.Uri

/** Pairing details as they arrive from a QR code (or manual entry). */
data class PairingOffer(
    val pcId: String,
    val pcName: String,
    val hosts: List<String>,
    val port: Int,
    val fingerprint: String?,
    val code: String,
) {
    companion object {
        /** Parse a "mhsphonedesk://pair?..." link from the QR code. */
        fun parse(text: String): PairingOffer? {
            // Input that Uri.parse rejects yields null instead of throwing.
            val uri = runCatching { Uri.parse(text.trim()) }.getOrNull() ?: return null
            if (uri.scheme != "mhsphonedesk" || uri.host != "pair") return null
            // A missing id, a missing or non-numeric p, or a missing c rejects the whole link.
            val id = uri.getQueryParameter("id") ?: return null
            val port = uri.getQueryParameter("p")?.toIntOrNull() ?: return null
            val code = uri.getQueryParameter("c") ?: return null
            // h is a comma list: "a.lan, ,b.lan" gives [a.lan, b.lan], and an absent h gives an
            // empty list.
            val hosts = uri.getQueryParameter("h").orEmpty()
                .split(',').map { it.trim() }.filter(String::isNotEmpty)
            return PairingOffer(
                pcId = id,
                pcName = uri.getQueryParameter("n") ?: "PC",
                hosts = hosts,
                port = port,
                fingerprint = uri.getQueryParameter("fp")?.uppercase(),
                code = code,
            )
        }

        /** Build an offer from manually typed address + code. */
        fun manual(address: String, code: String): PairingOffer? {
            val parts = address.trim().split(':')
            val host = parts.getOrNull(0)?.takeIf { it.isNotBlank() } ?: return null
            // "pc.lan:5000" gives port 5000. With no colon, or a non-number after it, 47321 is
            // used. Anything after a second colon is ignored.
            val port = parts.getOrNull(1)?.toIntOrNull() ?: 47321
            // Non-digits such as spaces or dashes are dropped, so "123 456" becomes "123456". Any
            // result other than exactly six digits is rejected.
            val digits = code.filter { it.isDigit() }
            if (digits.length != 6) return null
            return PairingOffer(
                pcId = "", pcName = "PC", hosts = listOf(host),
                port = port, fingerprint = null, code = digits,
            )
        }
    }
}
