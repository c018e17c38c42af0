/*
 * Holds the snapshot that buildTierInfo assembles: key presence, free and paid model counts, mode,
 * badge text and an optional credits line.
 */
package com.renreren.cockpit.nativeapp.network

data class OpenRouterTierInfo(
    val hasKey: Boolean,
    val freeCount: Int,
    val paidCount: Int,
    val totalCount: Int,
    val isFreeMode: Boolean,
    val badgeText: String,
    val creditsLine: String?,
)
