package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.RateSuggestionDto
import java.time.LocalDate
import kotlin.math.roundToLong

/**
 * What an exchange form shows beside its amounts. Rates are incoming units per outgoing unit.
 * [implied] comes from the typed amounts; [rate] is the day's suggestion, quoted by [source] for
 * [rateDay], and [suggested] the incoming amount (cents) it gives for the outgoing one.
 */
data class RateHint(
    val implied: Double?,
    val rate: Double?,
    val source: String?,
    val rateDay: String?,
    val suggested: Long?,
)

object RateHints {
    /**
     * The hint for exchanging [amount] of [from] into [toAmount] of [to] on [day], or null when
     * there is nothing to show. Suggested rates are units of the keyed currency that one unit of
     * the reference (report) currency buys; the reference itself is absent from the map and is 1.
     */
    fun exchange(
        from: String,
        to: String,
        rates: RateSuggestionDto?,
        amount: Long,
        toAmount: Long,
        day: LocalDate,
    ): RateHint? {
        if (from == to) return null
        val implied = if (amount > 0 && toAmount > 0) toAmount.toDouble() / amount else null
        // Rates loaded for another day (another entry) don't apply.
        val quotes = rates?.takeIf { it.day == day.toString() }?.rates.orEmpty()
        val fq = quotes[from]
        val tq = quotes[to]
        val rate = when {
            fq != null && tq != null -> tq.value / fq.value
            tq != null -> tq.value
            fq != null -> 1 / fq.value
            else -> null
        }
        if (implied == null && rate == null) return null
        val quote = tq ?: fq
        return RateHint(
            implied = implied,
            rate = rate,
            source = quote?.source,
            rateDay = quote?.day,
            suggested = rate?.takeIf { amount > 0 }?.let { (amount * it).roundToLong() },
        )
    }
}
