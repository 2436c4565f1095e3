package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.CreateTransactionRequest
import com.daltaren.ecoghost.data.net.EcoApi
import com.daltaren.ecoghost.data.net.RateSuggestionDto
import java.time.LocalDate
import java.time.ZoneId
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** The entry form's catalog, the day's rates and the booking of new entries. */
@Singleton
class EntryRepository @Inject constructor(
    internal val api: EcoApi,
    private val finance: FinanceRepository,
) {
    /**
     * Active accounts and the category tree. The suggested account is the one used most among the
     * recent entries, else the organisation's default.
     */
    suspend fun load(orgId: String): EntryData = coroutineScope {
        val accountsD = async { api.accounts() }
        val treeD = async { api.categories() }
        val orgD = async { runCatching { api.organization(orgId) }.getOrNull() }
        val recentD = async { recentTransactions() }
        val accounts = accountsD.await().filter { it.isActive }
            .map { Account(it.id, it.name, it.type, it.currency, 0L) }
        val ids = accounts.map { it.id }.toSet()
        val mostUsed = recentD.await().groupingBy { it.accountId }.eachCount()
            .filterKeys { it in ids }.maxByOrNull { it.value }?.key
        EntryData(
            accounts = accounts,
            groups = MovementFilters.groups(treeD.await()),
            preferredAccountId = mostUsed ?: orgD.await()?.defaultAccountId?.takeIf { it in ids },
        )
    }

    /** Books the entry and answers its approval status, "APPROVED" or "PENDING". */
    suspend fun save(orgId: String, draft: Draft, data: EntryData): String {
        val created = api.createTransaction(request(draft, data))
        finance.notifyChanged()
        return created.status
    }

    /** The day's suggested rates, or null when they can't be had. */
    suspend fun rates(day: LocalDate): RateSuggestionDto? = runCatching { api.rates(day.toString()) }.getOrNull()

    companion object {
        /**
         * The request a draft is booked with. A transfer between accounts of two currencies is an
         * EXCHANGE and carries the incoming amount; transfers carry no category.
         */
        fun request(d: Draft, data: EntryData): CreateTransactionRequest {
            val from = data.accounts.firstOrNull { it.id == d.accountId }
            val to = data.accounts.firstOrNull { it.id == d.toAccountId }
            val transfer = d.type == EntryType.TRANSFER
            val exchange = transfer && from != null && to != null && from.currency != to.currency
            val category = data.categories.firstOrNull { it.id == d.categoryId }
            return CreateTransactionRequest(
                // Noon keeps the instant on the chosen day whatever the zone offset.
                date = d.date.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toString(),
                description = d.description.trim()
                    .ifEmpty { category?.name.takeUnless { transfer } ?: if (exchange) "Cambio" else d.type.label },
                amount = d.amount,
                type = if (exchange) "EXCHANGE" else d.type.name,
                accountId = d.accountId.orEmpty(),
                categoryId = d.categoryId.takeUnless { transfer },
                notes = d.notes.trim().ifEmpty { null },
                toAccountId = d.toAccountId.takeIf { transfer },
                toAmount = d.toAmount.takeIf { exchange },
            )
        }

        /** What the form still lacks, as the message to show, or null when it can be saved. */
        fun missing(d: Draft, data: EntryData): String? {
            val from = data.accounts.firstOrNull { it.id == d.accountId }
            val to = data.accounts.firstOrNull { it.id == d.toAccountId }
            return when {
                d.amount <= 0 -> "Escribe el monto"
                from == null -> "Elige la cuenta"
                d.type != EntryType.TRANSFER -> null
                to == null -> "Elige la cuenta de destino"
                to.id == from.id -> "Elige dos cuentas distintas"
                to.currency != from.currency && d.toAmount <= 0 -> "Escribe el monto que entra"
                else -> null
            }
        }
    }
}
