package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.DeleteRequest
import com.daltaren.ecoghost.data.net.EcoApi
import com.daltaren.ecoghost.data.net.LegDto
import com.daltaren.ecoghost.data.net.TransactionDto
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Loads, edits and deletes single movements, whatever kind of entry is behind them: a single
 * entry, one side of a transfer or a debt-linked entry.
 */
@Singleton
class MovementsRepository @Inject constructor(
    private val api: EcoApi,
    private val finance: FinanceRepository,
) {

    /**
     * Everything the sheet renders for one movement. The transaction, its history and the
     * valuation status are fetched concurrently; history and valuation failures are tolerated.
     */
    suspend fun detail(id: String): MovementDetail = coroutineScope {
        val tx = async { api.transaction(id) }
        val history = async { runCatching { api.history(id) }.getOrDefault(emptyList()) }
        val valuation = async { runCatching { api.valuationStatus() }.getOrNull() }

        // If the transaction itself fails, this throws and coroutineScope cancels the history and
        // valuation calls, so detail fails as a whole.
        val entry = tx.await()
        val status = valuation.await()
        // A failed or disabled valuation leaves this null, which also skips the breakdown.
        val reportCurrency = status?.takeIf { it.enabled }?.reportCurrency

        // The breakdown is only asked for expenses and exchanges booked in an account whose
        // currency differs from the report currency.
        val breakdown = if (
            reportCurrency != null &&
            entry.account?.currency != reportCurrency &&
            (entry.type == "EXPENSE" || entry.type == "EXCHANGE")
        ) {
            // Runs only after the transaction is loaded, because it depends on the entry's account
            // and type. A failure just omits the breakdown.
            runCatching { api.breakdown(entry.id) }.getOrNull()
        } else {
            null
        }

        MovementDetail(entry, history.await(), breakdown, reportCurrency)
    }

    suspend fun update(id: String, edits: JsonObject): TransactionDto {
        val out = api.updateTransaction(id, edits)
        // Only reached when the update succeeded, so a failed call notifies no one.
        finance.notifyChanged()
        return out
    }

    suspend fun delete(id: String, reason: String) {
        api.deleteTransaction(id, DeleteRequest(reason.trim()))
        finance.notifyChanged()
    }

    companion object {

        /**
         * The two bookings a transfer is made of, as (from, to).
         *
         * The tapped entry is the first leg when it points at a linked transaction, and the
         * second leg when it is linked by another one.
         */
        fun legs(entry: TransactionDto): Pair<LegDto, LegDto>? {
            val mine = LegDto(entry.id, entry.amount, entry.accountId, entry.account)
            // An entry with both links is treated as the first leg, because linkedTransaction is
            // checked first.
            entry.linkedTransaction?.let { return mine to it }
            entry.linkedBy?.let { return it to mine }
            return null
        }

        fun lock(entry: TransactionDto): EditLock? {
            legs(entry)?.let { (from, to) ->
                return EditLock(
                    setOf(EntryType.TRANSFER),
                    from.account?.currency,
                    to.account?.currency,
                )
            }
            // An unlinked transfer or exchange gets no lock at all.
            if (entry.type == "TRANSFER" || entry.type == "EXCHANGE") return null

            // Linked to a debt: the type stays as booked and the account currency is fixed.
            if (entry.debtId != null) {
                // valueOf throws IllegalArgumentException when the booked type is not an EntryType
                // name.
                return EditLock(setOf(EntryType.valueOf(entry.type)), entry.account?.currency)
            }
            return EditLock(setOf(EntryType.EXPENSE, EntryType.INCOME))
        }

        /**
         * The structure the editor needs to show an entry it did not book itself: the accounts
         * on both sides and the category, added where the loaded data does not know them yet.
         */
        fun forEditing(data: EntryData, entry: TransactionDto): EntryData {
            val legs = legs(entry)
            val shown = data.accounts.map { it.id }.toSet()
            // Accounts already shown are skipped, and one account on several sides is added once.
            val aside = listOfNotNull(entry.account, legs?.first?.account, legs?.second?.account)
                .filter { it.id !in shown }
                .distinctBy { it.id }
                .map { Account(it.id, it.name, it.type, it.currency, 0L) }

            val usedCat = entry.category
            val category = usedCat?.takeIf { c -> data.categories.none { it.id == c.id } }?.let {
                CategoryGroup(Category(it.id, it.name, it.icon, it.color), emptyList())
            }

            return data.copy(
                accounts = data.accounts + aside,
                groups = if (category != null) data.groups + category else data.groups,
            )
        }

        /**
         * Only the fields that differ, compared on the request shape the entry is saved with.
         * Returns null when nothing changed.
         */
        fun edits(before: Draft, after: Draft, data: EntryData): JsonObject? {
            // Both requests are built from the same data, so any difference comes from the drafts
            // alone.
            val new = EntryRepository.request(after, data)
            val old = EntryRepository.request(before, data)
            // Transfer handling follows the type before the edit. Type and category are never sent
            // for a transfer, and the target account and amount are sent only for one.
            val transfer = before.type == EntryType.TRANSFER

            val out = buildJsonObject {
                if (new.date != old.date) put("date", new.date)
                if (new.description != old.description) put("description", new.description)
                if (new.amount != old.amount) put("amount", new.amount)
                if (!transfer && new.type != old.type) put("type", new.type)
                if (new.accountId != old.accountId) put("accountId", new.accountId)
                if (!transfer && new.categoryId != old.categoryId) {
                    // An explicit null clears the category.
                    put("categoryId", new.categoryId?.let(::JsonPrimitive) ?: JsonNull)
                }
                if (new.notes != old.notes) {
                    // An explicit null clears the notes.
                    put("notes", new.notes?.let(::JsonPrimitive) ?: JsonNull)
                }
                if (transfer && new.toAccountId != old.toAccountId) {
                    put("toAccountId", new.toAccountId)
                }
                // toAmount is only sent when the new request carries one.
                if (transfer && new.toAmount != null && new.toAmount != old.toAmount) {
                    put("toAmount", new.toAmount)
                }
            }
            // An empty object becomes null, so no-change edits can be told apart.
            return if (out.isEmpty()) null else out
        }
    }
}
