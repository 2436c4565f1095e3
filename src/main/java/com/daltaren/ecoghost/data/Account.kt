package com.daltaren.ecoghost.data

/** An account as the screens show it; balance and pending figures are cents. */
data class Account(
    val id: String,
    val name: String,
    val type: String,
    val currency: String,
    val balance: Long,
    val pendingDelta: Long = 0,
    val pendingCount: Int = 0,
)
