package com.daltaren.ecoghost.data

import java.time.LocalDate
import java.time.YearMonth

/** Período del filtro; MovementFilters lo convierte en los bordes del query. */
sealed interface Period {
    data object All : Period
    data class Month(val month: YearMonth) : Period
    /**
     * Both bounds are inclusive days. Equal bounds are labelled as a single day.
     */
    data class Range(val from: LocalDate, val to: LocalDate) : Period
}
