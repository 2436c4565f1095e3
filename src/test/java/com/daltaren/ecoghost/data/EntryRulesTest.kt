/*
 * Checks the pure entry rules with fixed inputs: keypad typing, money formatting, building a
 * create request from a draft, the first missing-field message, the approval edit diff and the
 * exchange rate hint. The fixture has two USD accounts and one CUP account. A draft between u1 and
 * u2 therefore stays in one currency, while a draft to c1 crosses currencies. All amounts are
 * whole cents.
 */
package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.ApprovalItemDto
import com.daltaren.ecoghost.data.net.ApprovalLegDto
import com.daltaren.ecoghost.data.net.EditRequest
import com.daltaren.ecoghost.data.net.NamedDto
import com.daltaren.ecoghost.data.net.RateSuggestionDto
import com.daltaren.ecoghost.data.net.SuggestedRateDto
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EntryRulesTest {
    /**
     * u1 and u2 share USD and c1 is CUP, which is what decides TRANSFER versus EXCHANGE below; the
     * single category group has no children.
     */
    private val data = EntryData(
        listOf(
            Account("u1", "Caja", "CASH", "USD", 0), Account("u2", "Banco", "BANK", "USD", 0),
            Account("c1", "Tarjeta", "BANK", "CUP", 0),
        ),
        listOf(CategoryGroup(Category("food", "Comida", null, null), emptyList())),
        null,
    )
    private val day = LocalDate.of(2024, 6, 1)
    /**
     * An expense of 12,50 from u1 with a blank description, so the request must fall back to the
     * category name.
     */
    private val expense = Draft(EntryType.EXPENSE, 1250, "u1", null, 0, "food", "  ", day, "")

    /**
     * Feeds each character of keys to AmountInput.press in turn, starting from start, and returns
     * the final text.
     */
    private fun type(keys: String, start: String = "") = keys.fold(start) { t, k -> AmountInput.press(t, k) }

    @Test
    fun amountTypingAndFormatting() {
        // A leading zero is replaced by the next digit rather than kept.
        assertEquals("5", type("05"))
        assertEquals("0,", type(","))
        // The dot acts as the decimal comma, so "12." becomes "12,". The later comma is dropped,
        // and so is the last digit, because only two decimals fit.
        assertEquals("12,34", type("12.3,45"))
        // ⌫ removes the last character and a non-digit key is ignored.
        assertEquals("1", type("12⌫x"))
        // The eleventh digit is refused, so the typed text never exceeds ten digits.
        assertEquals("1234567890", type("12345678901"))
        // One decimal is read as tenths: "1234,5" gives 123450 cents.
        assertEquals(123450L, AmountInput.cents("1234,5"))
        assertEquals(1234L, AmountInput.cents("12.34"))
        assertEquals(0L, AmountInput.cents(""))

        assertEquals("1.234,56", Money.format(123456))
        // The sign is kept even when the whole part is zero.
        assertEquals("-0,05", Money.format(-5))
        assertEquals("1.000.000,00 USD", Money.format(100000000, "USD"))
        // centsText writes no thousands dots, and cents reads it back to the same number.
        assertEquals("1234567,08", ApprovalsRepository.centsText(123456708))
        assertEquals(123456708L, ApprovalsRepository.cents(ApprovalsRepository.centsText(123456708)))
    }

    @Test
    fun requestsForExpenseTransferAndExchange() {
        // A blank description becomes the category name, and an expense carries no destination
        // fields.
        val e = EntryRepository.request(expense, data)
        assertEquals(listOf("EXPENSE", "Comida", "food"), listOf(e.type, e.description, e.categoryId))
        assertEquals(null to null, e.toAccountId to e.toAmount)

        // Both accounts are USD, so neither the typed incoming 999 nor the category reaches the
        // request, and the notes are trimmed.
        val transfer = Draft(EntryType.TRANSFER, 1000, "u1", "u2", 999, "food", "Mover", day, " nota ")
        val t = EntryRepository.request(transfer, data)
        assertEquals(listOf("TRANSFER", "u2", null, null, "nota"), listOf(t.type, t.toAccountId, t.toAmount, t.categoryId, t.notes))

        // Pointing the same draft at the CUP account turns it into EXCHANGE and keeps the incoming
        // amount.
        val x = EntryRepository.request(transfer.copy(toAccountId = "c1", toAmount = 500000), data)
        assertEquals(listOf("EXCHANGE", "c1", 500000L), listOf(x.type, x.toAccountId, x.toAmount))
    }

    @Test
    fun validationNamesWhatIsMissing() {
        // Each case breaks one field of an otherwise valid draft, showing which message it gets; a
        // blank description is not reported.
        assertEquals("Escribe el monto", EntryRepository.missing(expense.copy(amount = 0), data))
        assertEquals("Elige la cuenta", EntryRepository.missing(expense.copy(accountId = null), data))
        assertNull(EntryRepository.missing(expense, data))
        val transfer = expense.copy(type = EntryType.TRANSFER)
        assertEquals("Elige la cuenta de destino", EntryRepository.missing(transfer, data))
        assertEquals("Elige dos cuentas distintas", EntryRepository.missing(transfer.copy(toAccountId = "u1"), data))
        // Across currencies an incoming amount of zero counts as missing, while 1 is enough.
        assertEquals("Escribe el monto que entra", EntryRepository.missing(transfer.copy(toAccountId = "c1"), data))
        assertNull(EntryRepository.missing(transfer.copy(toAccountId = "c1", toAmount = 1), data))
    }

    @Test
    fun approvalEditsAndRateHints() {
        // A pending exchange of 10,00 USD into 5.000,00 CUP; the edits below are compared against
        // these legs.
        val dto = ApprovalItemDto(
            "i1", "EXCHANGE", "PENDING", "2024-06-01T12:00:00Z", "Cambio", author = NamedDto("u"),
            submittedAt = "2024-06-01T12:00:00Z", from = ApprovalLegDto("u1", "Caja", "USD", 1000),
            to = ApprovalLegDto("c1", "Tarjeta", "CUP", 500000),
        )
        // Every value matches the stored legs, so no edit request is built: the trimmed
        // description, "10" as 1000 cents, the same source account, a null destination and "5000"
        // as 500000.
        assertNull(ApprovalsRepository.edits(dto, " Cambio ", "10", "u1", null, "5000"))
        // Only changed fields are set; the amount "10,00" equals the stored 1000 and is left out.
        assertEquals(
            EditRequest(description = "Cambio USD", toAmount = 520000),
            ApprovalsRepository.edits(dto, "Cambio USD", "10,00", "u1", null, "5200"),
        )

        val rates = RateSuggestionDto("2024-06-01", mapOf("CUP" to SuggestedRateDto(510.0, "2024-05-31")))
        // implied is the typed rate, 500000 / 1000 = 500.0, and suggested is the 1000 outgoing
        // cents times the 510 rate, 510000.
        val hint = RateHints.exchange("USD", "CUP", rates, 1000, 500000, day)!!
        assertEquals(500.0, hint.implied!!, 0.0)
        assertEquals(listOf(510.0, "ELTOQUE", "2024-05-31", 510000L), listOf(hint.rate, hint.source, hint.rateDay, hint.suggested))
        // Rates of another day are left out; with no typed incoming amount nothing remains.
        assertNull(RateHints.exchange("USD", "CUP", rates, 1000, 0, day.plusDays(1)))
    }
}
