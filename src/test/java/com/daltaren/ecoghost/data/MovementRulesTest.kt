/*
 * Checks how raw transactions become movement rows and how day totals and summary lines are
 * written. It also covers how a month and a parent category widen the query, how an edit diff is
 * built and which edit lock a movement gets. Transfers and exchanges arrive as two legs, and the
 * rows fold each pair into one. The pairing uses a leg's linked id, the partner leg it embeds, or
 * the leg that links to it.
 */
package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.AccountDto
import com.daltaren.ecoghost.data.net.CategoryDto
import com.daltaren.ecoghost.data.net.LegDto
import com.daltaren.ecoghost.data.net.SummaryDto
import com.daltaren.ecoghost.data.net.SummaryReportDto
import com.daltaren.ecoghost.data.net.TransactionDto
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MovementRulesTest {
    private val usd = AccountDto("a1", "Caja", "CASH", "USD")
    private val cup = AccountDto("a2", "Banco", "BANK", "CUP")

    /**
     * Builds an approved USD leg dated 2024-06-10 whose description is "d" plus the id; each test
     * copies in the link, source or status it needs.
     */
    private fun tx(id: String, type: String, amount: Long, account: AccountDto = usd, status: String = "APPROVED") =
        TransactionDto(id, "2024-06-10T12:00:00Z", "d$id", amount, type, account.id, status = status, account = account)

    @Test
    fun rowsFromPairedLegsAndOrphans() {
        // Covers each pairing case: a plain pair on the page, a leg whose partner appears only as
        // linkedBy, a leg carrying its partner as linkedTransaction, and a transfer leg with no
        // link at all.
        val txs = listOf(
            tx("e1", "EXPENSE", 500).copy(source = "telegram", category = CategoryDto("c1", "Comida")),
            tx("t1", "TRANSFER", 1000).copy(linkedTransactionId = "t2"),
            tx("t2", "TRANSFER", 1000, cup),
            // The partner lies outside the page: the row is anchored on the linking leg.
            tx("t3", "EXCHANGE", 50000, cup).copy(linkedBy = LegDto("t4", 100, usd.id, usd)),
            tx("t5", "EXCHANGE", 200).copy(linkedTransactionId = "x", linkedTransaction = LegDto("x", 90000, cup.id, cup)),
            tx("t6", "TRANSFER", 1),
            tx("e2", "EXPENSE", 700, status = "PENDING"),
        )
        val rows = FinanceRepository.movements(txs)
        // t2 is merged into t1, t3 shows up under its partner's id t4, and t6, a transfer leg with
        // no partner, gives no row.
        assertEquals(listOf("e1", "t1", "t4", "t5", "e2"), rows.map { it.id })
        val (e1, t1, orphan, t5, e2) = rows
        // The "telegram" source sets viaTelegram, and an approved status counts in totals while a
        // pending one does not.
        assertEquals(true to true, e1.viaTelegram to e1.inTotals)
        assertEquals(false, e2.inTotals)
        // The orphan row takes its outgoing amount from the linkedBy leg (100) and its incoming
        // amount from the leg on the page (50000).
        assertEquals(listOf(1000L, 1000L, 100L, 50000L), listOf(t1.amount, t1.toAmount, orphan.amount, orphan.toAmount))
        assertEquals("USD" to "CUP", orphan.currency to orphan.toCurrency)
        assertEquals(90000L, t5.toAmount)
    }

    @Test
    fun dayTotalsAndSummaryLines() {
        // A movement on a fixed day that varies only in type, amount, currency and whether it
        // counts in totals.
        fun m(type: String, amount: Long, cur: String, inTotals: Boolean = true) =
            Movement("m", LocalDate.of(2024, 6, 1), "", type, amount, cur, "", null, null, null, inTotals = inTotals)
        val day = listOf(
            m("INCOME", 1000, "USD"), m("EXPENSE", 250, "USD"), m("EXPENSE", 500, "EUR"),
            m("INCOME", 300, "CUP"), m("EXPENSE", 300, "CUP"), m("EXPENSE", 9999, "USD", inTotals = false),
        )
        // USD nets 1000 - 250 = +7,50, with the 9999 left out of totals. EUR is -5,00, and CUP
        // nets to zero and is not shown.
        assertEquals("+7,50 USD · -5,00 EUR", MovementFilters.dayTotals(day))

        val s = SummaryDto(
            income = mapOf("USD" to 0), expense = mapOf("USD" to 123456, "EUR" to 1000), count = 3,
            report = SummaryReportDto("USD", expense = 135000, incomplete = 1),
        )
        // The zero USD income produces no income line. Expenses are listed per currency with
        // non-breaking spaces, followed by the report's converted total, and the one movement
        // without a rate gets its own line.
        assertEquals(
            listOf(
                "3 movimientos",
                "Gastos: 1.234,56\u00a0USD · 10,00\u00a0EUR ≈\u00a01.350,00\u00a0USD",
                "1 sin tasa: no suma en USD",
            ),
            MovementFilters.summaryLines(s, StatusFilter.DEFAULT),
        )
        // For pending movements only the count is given, with a note that they are not in the
        // totals.
        assertEquals(listOf("3 movimientos · no cuentan en los totales"), MovementFilters.summaryLines(s, StatusFilter.PENDING))
    }

    @Test
    fun filterQueryCoversTheMonthAndTheCategoryChildren() {
        val groups = listOf(
            CategoryGroup(Category("food", "Comida", null, null), listOf(Category("f1", "Pan", null, null), Category("f2", "Café", null, null))),
        )
        val f = MovementFilter(categoryId = "food", period = Period.Month(YearMonth.of(2024, 6)), search = "  pan ")
        // June in UTC runs from midnight on the first to the last millisecond of the 30th. The
        // parent category expands to itself plus its children, and the search is trimmed.
        val q = MovementFilters.query(f, groups, ZoneOffset.UTC)
        assertEquals("2024-06-01T00:00:00Z", q.from)
        assertEquals("2024-06-30T23:59:59.999Z", q.to)
        assertEquals("food,f1,f2", q.categoryId)
        assertEquals("pan", q.search)
        // A child category is sent alone; no zone is passed here.
        assertEquals("f1", MovementFilters.query(f.copy(categoryId = "f1"), groups).categoryId)
    }

    @Test
    fun editDiffSendsOnlyWhatChanged() {
        val data = EntryData(
            listOf(Account("a1", "Caja", "CASH", "USD", 0), Account("a2", "Banco", "BANK", "CUP", 0)),
            listOf(CategoryGroup(Category("c1", "Comida", null, null), emptyList())),
            null,
        )
        val day = LocalDate.of(2024, 6, 1)
        val expense = Draft(EntryType.EXPENSE, 500, "a1", null, 0, "c1", "Pan", day, "")
        // An unchanged draft gives no diff at all.
        assertNull(MovementsRepository.edits(expense, expense, data))
        // A cleared category is sent as an explicit JSON null, not left out.
        assertEquals(
            buildJsonObject { put("amount", JsonPrimitive(700)); put("categoryId", JsonNull) },
            MovementsRepository.edits(expense, expense.copy(amount = 700, categoryId = null), data),
        )
        // For this USD to CUP draft only the new incoming amount is sent; the category set on the
        // edit is not.
        val exchange = Draft(EntryType.TRANSFER, 1000, "a1", "a2", 500000, null, "Cambio", day, "")
        assertEquals(
            buildJsonObject { put("toAmount", JsonPrimitive(520000)) },
            MovementsRepository.edits(exchange, exchange.copy(toAmount = 520000, categoryId = "c1"), data),
        )
    }

    @Test
    fun locksFollowLegsAndDebts() {
        // A leg with a linked partner can only stay a transfer, between the two legs' currencies.
        val transfer = tx("t1", "EXCHANGE", 100).copy(linkedTransaction = LegDto("t2", 5000, cup.id, cup))
        assertEquals(EditLock(setOf(EntryType.TRANSFER), "USD", "CUP"), MovementsRepository.lock(transfer))
        // A transfer leg without a partner gets no lock.
        assertNull(MovementsRepository.lock(tx("t3", "TRANSFER", 100)))
        // A debt movement keeps its type and its account's currency.
        assertEquals(EditLock(setOf(EntryType.INCOME), "USD"), MovementsRepository.lock(tx("d", "INCOME", 1).copy(debtId = "x")))
        // A plain expense may switch between expense and income, with no currency fixed.
        assertEquals(EditLock(setOf(EntryType.EXPENSE, EntryType.INCOME)), MovementsRepository.lock(tx("e", "EXPENSE", 1)))
    }
}
