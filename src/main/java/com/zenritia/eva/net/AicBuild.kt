package com.zenritia.eva.net

/**
 * The priceUsd field is a Double, so sums of prices can pick up binary rounding.
 */
data class AicBuild(
    val id: Int,
    val title: String,
    val status: String,
    val link: String,
    val shared: Boolean,
    val priceUsd: Double,
)
