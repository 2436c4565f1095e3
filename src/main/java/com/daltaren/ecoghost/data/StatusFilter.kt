/*
 * Status options for the movement filter; MovementFilters.query copies api into
 * FilterQuery.status.
 */
package com.daltaren.ecoghost.data

enum class StatusFilter(val label: String, val chip: String, val api: String?) {
    DEFAULT("Aprobados y pendientes", "Estado", null),   // sin parámetro
    APPROVED("Solo aprobados", "Aprobados", "APPROVED"),
    /**
     * With PENDING or REJECTED, summaryLines shows only the count and no totals.
     */
    PENDING("Pendientes de aprobar", "Pendientes", "PENDING"),
    REJECTED("Rechazados", "Rechazados", "REJECTED"),
}
