package com.daltaren.ecoghost.data

import java.time.LocalDate

/** The entry form's content with amounts in cents (0 when not typed). */
data class Draft(
    val type: EntryType,
    val amount: Long,
    val accountId: String?,
    val toAccountId: String?,
    val toAmount: Long,
    val categoryId: String?,
    val description: String,
    val date: LocalDate,
    val notes: String,
)
