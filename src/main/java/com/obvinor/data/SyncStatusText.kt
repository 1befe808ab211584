/*
 * Turns a sync outcome into one line of user-facing text: counts from a report on success, or, on
 * failure, a hint picked by matching the error's message text and then its exception type.
 */
package com.obvinor.data

import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** User-visible successful sync result. The counts include both directions. */
fun syncSuccessText(reason: String, report: SyncService.Report): String =
    "$reason: pushed ${report.pushed}, pulled ${report.pulled}"

/** Converts transport/auth failures into concrete setup-oriented guidance. */
fun syncFailureText(error: Throwable): String {
    // A null message becomes empty, so every contains check fails and a message-less error of
    // another type reaches the blank branch.
    val message = error.message.orEmpty()
    return when {
        // Branches are checked in order, so status text wins over type: "HTTP 503" gives the
        // server-error hint whatever the exception class.
        message.contains("HTTP 401") || message.contains("HTTP 403") ->
            "Sync failed: check the shared Cloudflare token."
        message.contains("HTTP 404") ->
            "Sync failed: check the Cloudflare sync URL."
        message.contains("HTTP 5") ->
            "Sync failed: Cloudflare is reachable but returned a server error."
        error is UnknownHostException ->
            "Sync failed: no network or the sync URL host cannot be reached."
        error is SocketTimeoutException ->
            "Sync failed: network timeout. Try again when the connection is steady."
        message.contains("Expected URL scheme") || message.contains("no protocol", ignoreCase = true) ->
            "Sync failed: sync URL must start with https://."
        // A non-blank unmatched message is shown cut to its first 90 characters.
        message.isBlank() -> "Sync failed: unknown error."
        else -> "Sync failed: ${message.take(90)}"
    }
}
