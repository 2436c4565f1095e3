// Stand-in for the app's REST backend, which can't be had here: its FX valuation in the report
// currency, from the daily rates in rates.csv and first-in-first-out lots.
package com.daltaren.ecoghost.stub

import com.daltaren.ecoghost.data.net.*
import java.time.LocalDate
import java.util.TreeMap
import kotlin.math.roundToLong

const val REPORT = "USD"

/**
 * rates.csv: a header `daysAgo,CUR,...`, then one row per day counted back from today, each cell the
 * units of that currency that one USD buys (CUP 330 means 1 USD = 330 CUP); an empty cell is a
 * day without a published rate. Days are relative so the seed's relative dates always have rates.
 */
class Rates(csv: String, today: LocalDate) {
    val table = HashMap<String, TreeMap<LocalDate, Double>>()

    init {
        val rows = csv.lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split(",") }
        val currencies = rows.first().drop(1)
        currencies.forEach { table[it] = TreeMap() }
        for (row in rows.drop(1)) {
            val day = today.minusDays(row[0].toLong())
            currencies.forEachIndexed { i, c -> row.getOrNull(i + 1)?.toDoubleOrNull()?.let { table[c]!![day] = it } }
        }
    }

    /** The rate published that very day; the report currency is 1. */
    fun on(cur: String, day: LocalDate): Double? = if (cur == REPORT) 1.0 else table[cur]?.get(day)

    /** The latest rate on or before the day, for the suggestions and today's valuation. */
    fun latest(cur: String, day: LocalDate) = table[cur]?.floorEntry(day)
}

class Valued(
    val report: Long?, val market: Long?, val status: String,
    val parts: List<BreakdownPartDto> = emptyList(), val fxExchange: Long = 0, val fxHolding: Long = 0,
)

/** A holding of a foreign currency: what it cost (rate paid) and what the market said that day. */
class Lot(var qty: Long, val rate: Double?, val market: Double?, val origin: String, val day: LocalDate, val description: String)

private fun usd(qty: Long, rate: Double) = (qty / rate).roundToLong()

/** Replays an org's approved entries in date order: incomes and exchanges add lots, expenses and exchanges spend them. */
class Fx(private val s: Store, org: String) {
    val vals = HashMap<String, Valued>()
    val lots = HashMap<String, ArrayDeque<Lot>>()

    init {
        for (e in s.live(org).sortedWith(compareBy({ it.date }, { it.n }))) {
            val cur = s.cur(e)
            val day = s.day(e.date)
            val m = s.rates.on(cur, day)
            val spends = e.linkedBy == null && (e.type == "EXPENSE" || e.type == "EXCHANGE")
            val approved = e.status == "APPROVED"
            vals[e.id] = if (approved && spends && cur != REPORT) spend(cur, e.amount, m) else plain(e.amount, cur, m, spends)
            if (!approved || cur == REPORT) continue
            if (e.type == "INCOME") lots.getOrPut(cur) { ArrayDeque() }.add(Lot(e.amount, m, m, "INCOME", day, e.description))
            if (e.type == "EXCHANGE" && e.linkedBy != null) {
                // The arriving currency cost what the leaving leg was worth on the books.
                val cost = vals[e.linkedBy!!.id]?.report?.takeIf { it > 0 }
                lots.getOrPut(cur) { ArrayDeque() }.add(Lot(e.amount, cost?.let { e.amount.toDouble() / it }, m, "EXCHANGE", day, e.description))
            }
        }
    }

    // Not on the books (pending, or arriving): valued at the day's rate; a spend is then only an estimate.
    private fun plain(qty: Long, cur: String, m: Double?, spends: Boolean): Valued {
        if (cur == REPORT) return Valued(qty, qty, "OK")
        val x = m?.let { usd(qty, it) }
        return Valued(x, x, if (x == null) "MISSING_RATE" else if (spends) "ESTIMATE" else "OK",
            if (spends) listOf(BreakdownPartDto("DAY_RATE", cur, qty)) else emptyList())
    }

    private fun spend(cur: String, qty: Long, m: Double?): Valued {
        val parts = mutableListOf<BreakdownPartDto>()
        val queue = lots[cur] ?: ArrayDeque()
        var left = qty
        var cost: Double? = 0.0
        var fxEx = 0.0
        var fxHold = 0.0
        while (left > 0 && queue.isNotEmpty()) {
            val lot = queue.first()
            val take = minOf(left, lot.qty)
            lot.qty -= take
            left -= take
            if (lot.qty == 0L) queue.removeFirst()
            parts += BreakdownPartDto("LOT", cur, take, BreakdownLotDto(lot.origin, lot.day.toString(), lot.description, lot.rate, lot.market))
            cost = if (lot.rate == null) null else cost?.plus(take / lot.rate)
            if (lot.rate != null && lot.market != null) fxEx += take / lot.market - take / lot.rate
            if (m != null && lot.market != null) fxHold += take / m - take / lot.market
        }
        // What no lot covers (e.g. opening balances) is costed at the day's rate: an estimate.
        if (left > 0) {
            parts += BreakdownPartDto("DAY_RATE", cur, left)
            cost = if (m == null) null else cost?.plus(left / m)
        }
        val status = if (m == null || cost == null) "MISSING_RATE" else if (left > 0) "ESTIMATE" else "OK"
        // Without both amounts there is no difference to split.
        val known = status != "MISSING_RATE"
        return Valued(cost?.roundToLong(), m?.let { usd(qty, it) }, status, parts,
            if (known) fxEx.roundToLong() else 0, if (known) fxHold.roundToLong() else 0)
    }

    /** Remaining lots at cost and at today's rate, plus the report-currency balances. */
    fun patrimony(cash: Long): PatrimonyTotalsDto {
        var cost = 0.0
        var today = 0.0
        var exchange = 0.0
        for ((cur, q) in lots) {
            val now = s.rates.latest(cur, LocalDate.now(s.zone))?.value ?: continue
            for (l in q) {
                if (l.rate == null || l.market == null) continue
                cost += l.qty / l.rate
                today += l.qty / now
                exchange += l.qty / l.market - l.qty / l.rate
            }
        }
        val atCost = cash + cost.roundToLong()
        val atToday = cash + today.roundToLong()
        return PatrimonyTotalsDto(atCost, atToday, atToday - atCost, exchange.roundToLong(), atToday - atCost - exchange.roundToLong())
    }
}
