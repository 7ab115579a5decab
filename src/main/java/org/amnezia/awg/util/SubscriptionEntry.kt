package org.amnezia.awg.util

/**
 * One subscription entry: code, tunnel name, label and optional server.
 */
data class SubscriptionEntry(
    val code: String,
    val tunnelName: String,
    val label: String,
    val server: String?
)
