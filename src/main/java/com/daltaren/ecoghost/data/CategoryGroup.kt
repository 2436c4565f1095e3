package com.daltaren.ecoghost.data

/** A root category with its children; kind is EXPENSE, INCOME or BOTH. */
data class CategoryGroup(
    val root: Category,
    val children: List<Category>,
    val kind: String = "BOTH",
)
