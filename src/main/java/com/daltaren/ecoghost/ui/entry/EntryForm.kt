/*
 * Holds the editable state of one movement form, keeping amounts as raw text until draft() parses
 * them into cents. of() preloads the form from an existing transaction, while next() clears the
 * per-entry fields after confirming so that type, accounts and date carry over.
 */
package com.daltaren.ecoghost.ui.entry

import com.daltaren.ecoghost.data.AmountInput
import com.daltaren.ecoghost.data.ApprovalsRepository
import com.daltaren.ecoghost.data.Dates
import com.daltaren.ecoghost.data.Draft
import com.daltaren.ecoghost.data.EntryType
import com.daltaren.ecoghost.data.MovementsRepository
import com.daltaren.ecoghost.data.net.TransactionDto
import java.time.LocalDate

/** El formulario de un movimiento (alta o edición): importes como texto, fecha y notas. */
data class EntryForm(
    val type: EntryType = EntryType.EXPENSE,
    val amount: String = "",
    val toAmount: String = "",
    val typingTo: Boolean = false,
    val accountId: String? = null,
    val toAccountId: String? = null,
    val categoryId: String? = null,
    val description: String = "",
    val date: LocalDate = LocalDate.now(),
    val notes: String = "",
    val showNotes: Boolean = false,
) {
    /**
     * Amounts are parsed to cents only here, so the form can hold partial text while typing; the
     * Draft arguments are positional, so their order must match Draft's parameters.
     */
    fun draft(): Draft = Draft(
        type,
        AmountInput.cents(amount),
        accountId,
        toAccountId,
        AmountInput.cents(toAmount),
        categoryId,
        description,
        date,
        notes,
    )

    /** Tras confirmar: deja cantidades/categoría/descr/notas listas para el siguiente, conserva tipo/cuentas/fecha. */
    fun next(): EntryForm =
        copy(amount = "", toAmount = "", typingTo = false, categoryId = null, description = "", notes = "", showNotes = false)

    companion object {
        /** Precarga el formulario con un movimiento existente (modo edición). */
        fun of(tx: TransactionDto): EntryForm {
            // legs may be null, in which case the amount and account fall back to the
            // transaction's own fields and toAccountId stays null.
            val legs = MovementsRepository.legs(tx)
            // Any type other than INCOME or EXPENSE, including EXCHANGE, maps to TRANSFER.
            val type = when (tx.type) {
                "INCOME" -> EntryType.INCOME
                "EXPENSE" -> EntryType.EXPENSE
                else -> EntryType.TRANSFER
            }
            // The destination amount is filled only for EXCHANGE transactions that have legs; the
            // notes are shown only when they are not blank.
            return EntryForm(
                type = type,
                amount = ApprovalsRepository.centsText(legs?.first?.amount ?: tx.amount),
                toAmount = if (tx.type == "EXCHANGE" && legs != null) ApprovalsRepository.centsText(legs.second.amount) else "",
                accountId = legs?.first?.accountId ?: tx.accountId,
                toAccountId = legs?.second?.accountId,
                categoryId = tx.category?.id,
                description = tx.description,
                date = Dates.localDate(tx.date),
                notes = tx.notes ?: "",
                showNotes = !tx.notes.isNullOrBlank(),
            )
        }
    }
}
