/*
 * Checks that each movement filter becomes its query parameter, that a period becomes an instant
 * range in a given zone, and how period chips are labelled relative to today.
 */
package com.daltaren.ecoghost.data

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test

class MovementFilterQueryTest {
    @Test
    fun eachFilterReachesTheQuery() {
        // No filter (blank search included) sends no parameter at all.
        assertEquals(FilterQuery(), MovementFilters.query(MovementFilter(search = "  "), emptyList()))
        val range = Period.Range(LocalDate.of(2024, 6, 14), LocalDate.of(2024, 7, 13))
        val f = MovementFilter(TypeFilter.EXCHANGE, "a3", null, range, StatusFilter.REJECTED, "pan")
        // Havana is four hours behind UTC in this range. Local midnight on 14 June is therefore
        // 04:00Z, and the end of 13 July local time is 03:59:59.999Z on the 14th.
        assertEquals(
            FilterQuery("2024-06-14T04:00:00Z", "2024-07-14T03:59:59.999Z", "EXCHANGE", "a3", null, "REJECTED", "pan"),
            MovementFilters.query(f, emptyList(), ZoneId.of("America/Havana")),
        )
        assertEquals("APPROVED", MovementFilters.query(MovementFilter(status = StatusFilter.APPROVED), emptyList()).status)

        val today = LocalDate.of(2025, 1, 10)
        // The range lies in a different year from today, so both ends carry the year; a single day
        // in today's year shows only day and month.
        assertEquals("14 jun 2024 – 13 jul 2024", MovementFilters.periodLabel(range, today))
        assertEquals("3 ene", MovementFilters.periodLabel(Period.Range(today.minusDays(7), today.minusDays(7)), today))
        assertEquals("Diciembre 2024", MovementFilters.periodLabel(Period.Month(YearMonth.of(2024, 12)), today))
    }
}
