package com.daltaren.ecoghost.data.net

import kotlinx.serialization.Serializable

/**
 * Corrections to a pending or rejected entry; only the non-null fields change.
 */
@Serializable
data class EditRequest(
    val description: String? = null,
    val amount: Long? = null,
    val accountId: String? = null,
    val categoryId: String? = null,
    val toAmount: Long? = null,
)
