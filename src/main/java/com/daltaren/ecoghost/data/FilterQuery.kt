package com.daltaren.ecoghost.data

/** Parámetros de filtrado. */
data class FilterQuery(
    val from: String? = null,
    val to: String? = null,
    val type: String? = null,
    val accountId: String? = null,
    val categoryId: String? = null,
    val status: String? = null,
    val search: String? = null,
)
