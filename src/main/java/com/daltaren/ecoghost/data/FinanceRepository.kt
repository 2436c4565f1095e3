package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.AccountDto
import com.daltaren.ecoghost.data.net.EcoApi
import com.daltaren.ecoghost.data.net.LegDto
import com.daltaren.ecoghost.data.net.OverviewDto
import com.daltaren.ecoghost.data.net.TransactionDto
import com.daltaren.ecoghost.ui.movements.MovementsViewModel

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Home overview and the movement list, plus a signal other screens can listen to
 * when data has changed.
 */
@Singleton
class FinanceRepository @Inject constructor(private val api: EcoApi) {

    /**
     * The signal carries no data, so one buffered slot is enough. tryEmit never suspends, and
     * while a signal is still pending for a slow collector, further ones are dropped.
     */
    private val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val changes: SharedFlow<Unit> = _changes

    /**
     * This can be called from non-suspending code. With no collectors, the signal is simply lost.
     */
    fun notifyChanged() {
        _changes.tryEmit(Unit)
    }

    /** Keeps [vm]'s list current: each change signal reloads it, for as long as the caller's scope lives. */
    suspend fun refreshOnChanges(vm: MovementsViewModel) {
        changes.collect { vm.refresh() }
    }

    /**
     * The three requests run concurrently. If any one fails, coroutineScope cancels the others and
     * rethrows, so no partial Home is built.
     */
    suspend fun home(baseCurrency: String): Home = coroutineScope {
        val overviewD = async { api.overview(baseCurrency) }
        val accountsD = async { api.accounts() }
        // Only 20 transactions are fetched. Paired legs collapse into one row each, so the five
        // recent rows still fill in most cases.
        val txsD = async { api.transactions(20).data }
        toHome(baseCurrency, overviewD.await(), accountsD.await(), txsD.await())
    }

    companion object {
        private val PAIRED = setOf("TRANSFER", "EXCHANGE")

        fun toHome(
            base: String,
            o: OverviewDto,
            accounts: List<AccountDto>,
            txs: List<TransactionDto>,
        ): Home {
            // Active accounts absent from the overview's balances show a balance of 0.
            val balances = o.accountBalances.associateBy { it.id }
            val rows =
                accounts.filter { it.isActive }.map { a ->
                    Account(
                        id = a.id, name = a.name, type = a.type,
                        currency = a.currency,
                        balance = balances[a.id]?.balance ?: 0,
                        pendingDelta = a.pendingDelta, pendingCount = a.pendingCount,
                    )
                }
            // Fall back to the first currency that has a total when the requested one has none.
            val currency = if (o.totalBalance.containsKey(base)) base
                else o.totalBalance.keys.firstOrNull() ?: base
            // If totalBalance is empty, the requested currency is kept and both month figures fall
            // back to 0.
            return Home(
                baseCurrency = currency,
                totals = o.totalBalance,
                accounts = rows,
                monthIncome = o.monthIncome[currency] ?: 0,
                monthExpense = o.monthExpense[currency] ?: 0,
                receivable = o.pendingDebtsReceivable,
                payable = o.pendingDebtsPayable,
                recent = movements(txs).take(5),
                pending = o.pending,
                report = o.report,
            )
        }

        /**
         * Turns transactions into movement rows:
         *  - normal txs become one EXPENSE/INCOME row
         *  - TRANSFER/EXCHANGE are paired; the orphan leg (whose partner is
         *    missing) still shows up as a row, anchored on the leg it links to
         *  - amount is ALWAYS the source leg; toAmount/toAccountName only set
         *    when the operation crosses two accounts
         */
        fun movements(txs: List<TransactionDto>): List<Movement> {
            val byId = txs.associateBy { it.id }
            // These are the ids some other transaction points at, which makes them far legs.
            val paired = txs.mapNotNull { it.linkedTransactionId }.toSet()
            return txs.mapNotNull { t ->
                // Skip far-legs (we already produced the row from the near-leg).
                if (t.id in paired) return@mapNotNull null
                // A paired-type leg with neither linkedTransactionId nor linkedBy produces no row.
                when {
                    t.type !in PAIRED -> row(t, t.id, LegDto(t.id, t.amount, t.accountId, t.account), null)
                    t.linkedTransactionId != null -> {
                        // Prefer the partner from this list. If it lies outside the fetched page,
                        // use the copy embedded in the transaction.
                        val far = byId[t.linkedTransactionId]?.let {
                            LegDto(it.id, it.amount, it.accountId, it.account)
                        } ?: t.linkedTransaction
                        row(t, t.id, LegDto(t.id, t.amount, t.accountId, t.account), far)
                    }
                    // Orphan: the row is anchored on the linking leg, with this one as destination.
                    t.linkedBy != null ->
                        row(
                            t, t.linkedBy.id,
                            t.linkedBy,
                            LegDto(t.id, t.amount, t.accountId, t.account)
                        )
                    else -> null
                }
            }
        }

        private fun row(
            t: TransactionDto,
            id: String,
            from: LegDto,
            to: LegDto?,
        ): Movement {
            // Approved plain income or expense, not tied to a debt and not an adjustment.
            val inTotals =
                t.status == "APPROVED" &&
                    t.debtId == null &&
                    t.category?.isAdjustment != true &&
                    (t.type == "INCOME" || t.type == "EXPENSE")
            // For orphan rows the id is the linking leg's, not t.id. Market fields belong to t
            // alone, so they are left null there.
            return Movement(
                id = id,
                date = Dates.localDate(t.date),
                description = t.description,
                type = t.type,
                amount = from.amount,
                currency = from.account?.currency ?: "",
                accountName = from.account?.name.orEmpty(),
                categoryName = t.category?.name,
                categoryIcon = t.category?.icon,
                categoryColor = t.category?.color,
                toAccountName = to?.account?.name,
                toAmount = to?.amount,
                toCurrency = to?.account?.currency,
                viaTelegram = t.source == "telegram",
                status = t.status,
                marketAmount = if (id == t.id) t.marketAmount else null,
                valuationStatus = if (id == t.id) t.valuationStatus else null,
                inTotals = inTotals,
            )
        }
    }
}
