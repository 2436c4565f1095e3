/*
 * Value pairing a set of entry types with two optional currency codes.
 */
package com.daltaren.ecoghost.data

data class EditLock(
    val types: Set<EntryType>,
    val fromCurrency: String? = null,
    val toCurrency: String? = null,
)
