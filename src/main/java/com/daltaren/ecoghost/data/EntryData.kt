package com.daltaren.ecoghost.data

/** What the entry form picks from: active accounts, the category tree and the suggested account. */
data class EntryData(
    val accounts: List<Account>,
    val groups: List<CategoryGroup>,
    val preferredAccountId: String?,
) {
    /** Every category, roots and children, derived from groups so a copy with more groups stays in step. */
    val categories: List<Category> get() = groups.flatMap { listOf(it.root) + it.children }

    /** The groups usable for an entry of this kind (EXPENSE or INCOME); BOTH fits either. */
    fun groupsFor(kind: String): List<CategoryGroup> = groups.filter { it.kind == "BOTH" || it.kind == kind }
}
