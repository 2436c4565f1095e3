/*
 * Type options for the filter; query copies api into FilterQuery.type, which is null for ALL.
 */
package com.daltaren.ecoghost.data

enum class TypeFilter(val label: String, val api: String?) {
    ALL("Todos", null), EXPENSE("Gastos", "EXPENSE"), INCOME("Ingresos", "INCOME"),
    TRANSFER("Transf.", "TRANSFER"), EXCHANGE("Cambios", "EXCHANGE");
}
