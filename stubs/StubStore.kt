// Stand-in for the app's REST backend, which can't be had here: its in-memory data and the rules
// behind every call (roles, balances, entries, approvals, history). EcoStub.kt serves it over HTTP.
package com.daltaren.ecoghost.stub

import com.daltaren.ecoghost.data.net.*
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

class Fail(val code: Int, message: String) : Exception(message)

fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

val APPROVERS = setOf("OWNER", "ADMIN")

class User(val id: String, val email: String, val name: String, val password: String, val roles: Map<String, String>)
class Org(val id: String, val name: String, val base: String, val valuation: Boolean)
class Account(val id: String, val org: String, val name: String, val type: String, val currency: String, val opening: Long)
class Cat(val id: String, val name: String, val kind: String, val parent: String?, val icon: String?, val color: String?, val adjustment: Boolean = false)
class Debt(val id: String, val org: String, val person: String, val type: String, val currency: String, val amount: Long)

class Entry(
    val n: Int, val org: String, var date: Instant, var description: String, var amount: Long, var type: String,
    var accountId: String, var categoryId: String?, var notes: String?, val author: String, val createdAt: Instant,
    var status: String, val source: String?, val debtId: String?,
) {
    val id = "e$n"
    var submittedAt = createdAt
    var reviewer: String? = null
    var rejectionReason: String? = null
    var linked: Entry? = null // on a transfer's first leg: the second leg
    var linkedBy: Entry? = null // on the second leg: the first
    var deleted = false
    val history = mutableListOf<HistoryEntryDto>()
    val head get() = linkedBy ?: this
    val legs get() = listOfNotNull(this, linked)
    // Signed effect on its account's balance: the first leg of a transfer leaves, the second arrives.
    val delta get() = if (type == "INCOME" || linkedBy != null) amount else -amount
}

class Store(val rates: Rates, val zone: ZoneId = ZoneId.systemDefault()) {
    val users = mutableListOf<User>()
    val orgs = mutableListOf<Org>()
    val accounts = mutableListOf<Account>()
    val cats = mutableListOf<Cat>()
    val debts = mutableListOf<Debt>()
    val entries = mutableListOf<Entry>()
    val access = HashMap<String, User>()
    val refresh = HashMap<String, User>()

    fun live(org: String) = entries.filter { it.org == org && !it.deleted }
    fun accountsOf(org: String) = accounts.filter { it.org == org }
    fun account(org: String, id: String?) = accounts.find { it.org == org && it.id == id }
    fun acc(e: Entry) = accounts.first { it.id == e.accountId }
    fun cur(e: Entry) = acc(e).currency
    fun day(i: Instant): LocalDate = i.atZone(zone).toLocalDate()
    fun entry(org: String, id: String) = live(org).find { it.id == id } ?: fail(404, "No existe el movimiento")
    fun user(id: String?) = users.find { it.id == id }
    fun named(id: String?) = user(id)?.let { NamedDto(it.id, it.name) }

    fun balance(a: Account) = a.opening + live(a.org).filter { it.accountId == a.id && it.status == "APPROVED" }.sumOf { it.delta }

    // Plain income or expense: transfers, debt payments and adjustments stay out of month totals.
    fun inTotals(e: Entry) = (e.type == "INCOME" || e.type == "EXPENSE") && e.debtId == null &&
        cats.find { it.id == e.categoryId }?.adjustment != true

    fun sums(list: List<Entry>, type: String) =
        list.filter { it.type == type }.groupBy(::cur).mapValues { (_, l) -> l.sumOf { it.amount } }

    fun accountDto(a: Account): AccountDto {
        val pending = live(a.org).filter { it.accountId == a.id && it.status == "PENDING" }
        return AccountDto(a.id, a.name, a.type, a.currency, true, pending.sumOf { it.delta }, pending.size)
    }

    fun catDto(id: String?) = cats.find { it.id == id }?.let { CategoryDto(it.id, it.name, it.icon, it.color, it.adjustment) }

    fun tree(): List<CategoryNodeDto> = cats.filter { it.parent == null }.map { r ->
        val children = cats.filter { it.parent == r.id }
            .map { CategoryNodeDto(it.id, it.name, it.icon, it.color, it.adjustment, r.kind, r.id) }
        CategoryNodeDto(r.id, r.name, r.icon, r.color, r.adjustment, r.kind, null, children)
    }

    private fun leg(e: Entry) = LegDto(e.id, e.amount, e.accountId, accountDto(acc(e)))

    fun txDto(e: Entry, v: Valued?) = TransactionDto(
        id = e.id, date = e.date.toString(), description = e.description, amount = e.amount, type = e.type,
        accountId = e.accountId, linkedTransactionId = e.linked?.id, source = e.source, status = e.status,
        rejectionReason = e.rejectionReason, reportAmount = v?.report, marketAmount = v?.market,
        valuationStatus = v?.status, category = catDto(e.categoryId), account = accountDto(acc(e)), notes = e.notes,
        createdAt = e.createdAt.toString(), debtId = e.debtId, linkedTransaction = e.linked?.let(::leg),
        linkedBy = e.linkedBy?.let(::leg),
    )

    /** The list's filters: from/to instants, type, account (either leg), category ids, status, text. */
    fun filter(org: String, q: Map<String, String>): List<Entry> {
        val from = q["from"]?.let(::instant)
        val to = q["to"]?.let(::instant)
        val statuses = q["status"]?.split(",") ?: listOf("APPROVED", "PENDING")
        val catIds = q["categoryId"]?.split(",")?.toSet()
        val text = q["search"]?.lowercase()
        return live(org).filter { e ->
            (from == null || e.date >= from) && (to == null || e.date <= to) &&
                (q["type"] == null || e.type == q["type"]) &&
                (q["accountId"] == null || q["accountId"] in e.head.legs.map { it.accountId }) &&
                (catIds == null || e.categoryId in catIds) && e.status in statuses &&
                (text == null || listOfNotNull(e.description, e.notes).any { text in it.lowercase() })
        }.sortedWith(compareByDescending<Entry> { it.date }.thenByDescending { it.head.n }.thenBy { it.n })
    }

    fun book(
        org: String, author: String, date: Instant, description: String, amount: Long, type: String,
        accountId: String, categoryId: String?, notes: String?, status: String, toAccountId: String? = null,
        toAmount: Long? = null, debtId: String? = null, source: String? = null, createdAt: Instant = Instant.now(),
    ): Entry {
        fun leg(acc: String, amt: Long, cat: String?) = Entry(entries.size + 1, org, date, description, amt, type,
            acc, cat, notes, author, createdAt, status, source, debtId).also { entries += it }
        val first = leg(accountId, amount, categoryId.takeIf { toAccountId == null })
        if (toAccountId != null) {
            val second = leg(toAccountId, toAmount ?: amount, null)
            first.linked = second
            second.linkedBy = first
        }
        first.history += HistoryEntryDto("CREATE", createdAt.toString(), named(author), source ?: "app")
        return first
    }

    /** Creates what the app posts: an ACCOUNTANT's entry waits for approval, an OWNER's or ADMIN's doesn't. */
    fun create(org: String, u: User, role: String, r: CreateTransactionRequest): Entry {
        if (role == "VIEWER") fail(403, "Tu rol solo permite consultar")
        val from = account(org, r.accountId) ?: fail(400, "Elige una cuenta")
        if (r.amount <= 0) fail(400, "El monto debe ser mayor que cero")
        if (r.description.isBlank()) fail(400, "Escribe una descripción")
        val status = if (role in APPROVERS) "APPROVED" else "PENDING"
        if (r.type == "INCOME" || r.type == "EXPENSE") {
            if (r.categoryId != null && cats.none { it.id == r.categoryId }) fail(400, "Categoría desconocida")
            return book(org, u.id, instant(r.date), r.description, r.amount, r.type, from.id, r.categoryId, r.notes, status)
        }
        if (r.type != "TRANSFER" && r.type != "EXCHANGE") fail(400, "Tipo de movimiento desconocido")
        val to = account(org, r.toAccountId) ?: fail(400, "Elige la cuenta destino")
        if (to.id == from.id) fail(400, "Las cuentas deben ser distintas")
        val exchange = to.currency != from.currency
        if (r.type == "EXCHANGE" && !exchange) fail(400, "Un cambio necesita cuentas de monedas distintas")
        val toAmount = if (!exchange) r.amount else r.toAmount?.takeIf { it > 0 } ?: fail(400, "Falta el monto que entra")
        return book(org, u.id, instant(r.date), r.description, r.amount, if (exchange) "EXCHANGE" else "TRANSFER",
            from.id, null, r.notes, status, to.id, toAmount)
    }

    /** Applies only the sent fields (an explicit null clears category or notes); answers the changes made. */
    fun edit(h: Entry, o: JsonObject): List<HistoryChangeDto> {
        val out = mutableListOf<HistoryChangeDto>()
        val far = h.linked
        fun text(k: String) = o[k]?.takeIf { it !is JsonNull }?.jsonPrimitive?.contentOrNull
        fun change(f: String, b: Any?, a: Any?, cur: String? = null) {
            if (b != a) out += HistoryChangeDto(f, prim(b), prim(a), cur)
        }
        fun accountIn(k: String) = account(h.org, text(k)) ?: fail(400, "Cuenta desconocida")
        text("date")?.let(::instant)?.let { d -> change("date", h.date.toString(), d.toString()); h.legs.forEach { it.date = d } }
        text("description")?.let { d ->
            if (d.isBlank()) fail(400, "Escribe una descripción")
            change("description", h.description, d); h.legs.forEach { it.description = d }
        }
        o["amount"]?.jsonPrimitive?.long?.let { a ->
            if (a <= 0) fail(400, "El monto debe ser mayor que cero")
            change("amount", h.amount, a, cur(h)); h.amount = a
        }
        text("type")?.let { t ->
            if (far != null || t !in setOf("INCOME", "EXPENSE")) fail(400, "No se puede cambiar el tipo")
            change("type", h.type, t); h.type = t
        }
        if (o.containsKey("accountId")) accountIn("accountId").let { a ->
            change("account", acc(h).name, a.name); h.accountId = a.id
        }
        if (o.containsKey("categoryId") && far == null) text("categoryId").let { c ->
            if (c != null && cats.none { it.id == c }) fail(400, "Categoría desconocida")
            change("category", catDto(h.categoryId)?.name, catDto(c)?.name); h.categoryId = c
        }
        if (o.containsKey("notes")) text("notes").let { n -> change("notes", h.notes, n); h.legs.forEach { it.notes = n } }
        if (far != null) {
            if (o.containsKey("toAccountId")) accountIn("toAccountId").let { a ->
                change("toAccount", acc(far).name, a.name); far.accountId = a.id
            }
            o["toAmount"]?.jsonPrimitive?.long?.let { a -> change("toAmount", far.amount, a, cur(far)); far.amount = a }
            if (far.accountId == h.accountId) fail(400, "Las cuentas deben ser distintas")
            // The pair stays consistent: same currency is a transfer of one amount, else an exchange.
            val type = if (cur(h) == cur(far)) "TRANSFER" else "EXCHANGE"
            if (type == "TRANSFER") far.amount = h.amount
            h.legs.forEach { it.type = type }
        }
        return out
    }

    fun log(h: Entry, action: String, u: User, changes: List<HistoryChangeDto> = emptyList(), reason: String? = null) {
        h.history += HistoryEntryDto(action, Instant.now().toString(), NamedDto(u.id, u.name), "app", reason, changes)
    }

    fun setStatus(h: Entry, s: String) = h.legs.forEach { it.status = s }

    fun counts(org: String, u: User): ApprovalCountsDto {
        val heads = live(org).filter { it.linkedBy == null }
        val mine = heads.filter { it.author == u.id }
        return ApprovalCountsDto(
            if (u.roles[org] in APPROVERS) heads.count { it.status == "PENDING" } else 0,
            MineCountsDto(mine.count { it.status == "PENDING" }, mine.count { it.status == "REJECTED" }),
        )
    }

    fun approvals(org: String, u: User, scope: String): List<ApprovalItemDto> = live(org)
        .filter { e ->
            e.linkedBy == null && when (scope) {
                "review" -> u.roles[org] in APPROVERS && e.status == "PENDING"
                "mine" -> e.author == u.id && e.status in setOf("PENDING", "REJECTED")
                else -> fail(400, "Ámbito desconocido")
            }
        }
        .sortedByDescending { it.submittedAt }
        .map { e ->
            fun leg(l: Entry) = acc(l).let { ApprovalLegDto(it.id, it.name, it.currency, l.amount) }
            val debt = debts.find { it.id == e.debtId }?.let { ApprovalDebtDto(it.id, it.person, it.type, it.currency) }
            ApprovalItemDto(
                e.id, if (debt != null) "DEBT_PAYMENT" else e.type, e.status, e.date.toString(), e.description,
                e.notes, e.source, named(e.author)!!, e.submittedAt.toString(), named(e.reviewer), e.rejectionReason,
                leg(e), e.linked?.let(::leg), catDto(e.categoryId), debt,
            )
        }

    /** What is still owed per debt kind and currency, after its approved payments. */
    fun debtsLeft(org: String, type: String): Map<String, Long> = debts.filter { it.org == org && it.type == type }
        .groupBy { it.currency }
        .mapValues { (_, ds) ->
            ds.sumOf { d -> d.amount - live(org).filter { it.debtId == d.id && it.status == "APPROVED" }.sumOf { it.amount } }
        }
}

private fun prim(v: Any?): JsonPrimitive = when (v) {
    null -> JsonNull
    is Long -> JsonPrimitive(v)
    else -> JsonPrimitive(v.toString())
}

/** Accepts an ISO instant or offset date-time, or a bare day (taken at noon UTC). */
fun instant(s: String): Instant = runCatching { OffsetDateTime.parse(s).toInstant() }
    .recoverCatching { LocalDate.parse(s).atTime(12, 0).toInstant(ZoneOffset.UTC) }
    .getOrElse { fail(400, "Fecha inválida: $s") }
