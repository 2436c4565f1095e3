package com.daltaren.ecoghost.data

/** What the entry form books; a TRANSFER between two currencies is sent as an exchange. */
enum class EntryType(val label: String) {
    EXPENSE("Gasto"),
    INCOME("Ingreso"),
    TRANSFER("Transferencia"),
}
