package com.daltaren.ecoghost.data

/** A category; a child names its parent, whose icon and color it inherits when it has none. */
data class Category(
    val id: String,
    val name: String,
    val icon: String?,
    val colorHex: String?,
    val parent: String? = null,
)
