package com.daltaren.ecoghost.data

/**
 * Filter for the Movements screen. Everything defaults to "no constraint":
 * `search` empty, the other nullable axes `null` = all.
 */
data class MovementFilter(
    val type: TypeFilter = TypeFilter.ALL,
    val accountId: String? = null,
    val categoryId: String? = null,
    val period: Period = Period.All,
    val status: StatusFilter = StatusFilter.DEFAULT,
    val search: String = "",
) {
    /**
     * True when any constraint is set. Compares a copy with a trimmed
     * `search` against the default filter, so surrounding whitespace alone
     * does not count as a constraint.
     */
    fun isActive(): Boolean = copy(search = search.trim()) != MovementFilter()
}
