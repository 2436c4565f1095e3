// Stand-in for the app's REST backend, which can't be had here. It serves exactly the paths of
// data.net.EcoApi under /api/v1/ on 127.0.0.1, from its own in-memory data (StubStore.kt,
// StubValuation.kt, StubSeed.kt), plus the update check's release file (latest.json) and its APK.
//
// Start alone: EcoStubKt [port] (default 8080). Tests: EcoStub.start() on a free port, then point
// the app at baseUrl / updateUrl. Every call but login and refresh needs "Authorization: Bearer
// <accessToken>"; calls on an organisation's data also need "X-Org-Id: <org id>".
//
// Seed logins (password eco123 for all):
//   owner@eco.test    Ana Ruiz    OWNER of o1 "Taller La Esquina" (CUP, valuation in USD) and of o2 "Café Brisa" (EUR)
//   contador@eco.test Luis Pérez  ACCOUNTANT of o1 (his entries wait for approval)
//   visor@eco.test    Marta Gil   VIEWER of o1
package com.daltaren.ecoghost.stub

import com.daltaren.ecoghost.data.net.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.LocalDate
import java.time.YearMonth
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class EcoStub private constructor(private val server: HttpServer, val store: Store) {
    val baseUrl get() = "http://127.0.0.1:${server.address.port}/api/v1/"
    val updateUrl get() = "http://127.0.0.1:${server.address.port}/update/latest.json"

    fun stop() = server.stop(0)

    /** Forgets every access token, so the app's next call gets 401 and must refresh. */
    fun expireAccessTokens() = store.access.clear()

    companion object {
        fun start(port: Int = 0): EcoStub {
            val today = LocalDate.now()
            val store = Store(Rates(resource("rates.csv").decodeToString(), today)).apply { seed() }
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val stub = EcoStub(server, store)
            // The default executor handles one exchange at a time, so the store needs no locking.
            server.createContext("/") { stub.handle(it) }
            server.start()
            return stub
        }

        // The data files sit beside this source, so they are read from stubs/ under the working
        // folder (the project's, for Maven and tests), or from the folder -Deco.stub.dir names.
        private fun resource(name: String): ByteArray =
            java.io.File(System.getProperty("eco.stub.dir", "stubs"), name).readBytes()
    }

    private fun handle(x: HttpExchange) {
        var type = "application/json; charset=utf-8"
        val (code, body) = try {
            val path = x.requestURI.path
            when {
                path == "/update/latest.json" -> 200 to release(x).encodeToByteArray()
                path == "/update/app.apk" -> {
                    type = "application/vnd.android.package-archive"
                    200 to "PK\u0003\u0004 stand-in apk".encodeToByteArray()
                }
                path.startsWith("/api/v1/") -> route(x, path.removePrefix("/api/v1/").trimEnd('/').split("/"))
                    .let { (c, b) -> c to b.encodeToByteArray() }
                else -> fail(404, "Ruta desconocida")
            }
        } catch (f: Fail) {
            f.code to error(f.message)
        } catch (e: IllegalArgumentException) { // also bad JSON and numbers
            400 to error("Solicitud inválida: ${e.message}")
        } catch (e: RuntimeException) {
            500 to error(e.toString())
        }
        x.responseHeaders.add("Content-Type", type)
        x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) x.responseBody.use { it.write(body) }
        x.close()
    }

    private fun error(message: String?) =
        buildJsonObject { put("message", message ?: "Error") }.toString().encodeToByteArray()

    // The file names its APK relative to itself; it is resolved against the address it was asked on.
    private fun release(x: HttpExchange): String {
        val o = apiJson.parseToJsonElement(resource("latest.json").decodeToString()) as JsonObject
        val self = URI("http://127.0.0.1:${server.address.port}${x.requestURI.path}")
        val url = self.resolve(o["url"]!!.jsonPrimitive.content).toString()
        return JsonObject(o + ("url" to JsonPrimitive(url))).toString()
    }

    private fun issue(u: User): Tokens {
        val t = Tokens(UUID.randomUUID().toString(), UUID.randomUUID().toString())
        store.access[t.accessToken] = u
        store.refresh[t.refreshToken] = u
        return t
    }

    private fun orgsOf(u: User) = store.orgs.filter { it.id in u.roles }.map { OrgDto(it.id, it.name, it.base, u.roles[it.id]!!) }

    private fun route(x: HttpExchange, p: List<String>): Pair<Int, String> {
        val m = x.requestMethod
        val body = x.requestBody.readBytes().decodeToString()
        val q = x.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), Charsets.UTF_8) }
            .filterValues { it.isNotEmpty() }
        val s = store
        fun ok(v: String) = 200 to v
        if (m == "POST" && p == listOf("auth", "login")) {
            val r = apiJson.decodeFromString<LoginRequest>(body)
            val u = s.users.find { it.email.equals(r.email.trim(), true) && it.password == r.password }
                ?: fail(401, "Correo o contraseña incorrectos")
            return ok(apiJson.encodeToString(AuthResponse(UserDto(u.id, u.email, u.name), issue(u), orgsOf(u))))
        }
        if (m == "POST" && p == listOf("auth", "refresh")) {
            val r = apiJson.decodeFromString<RefreshRequest>(body)
            val u = s.refresh.remove(r.refreshToken) ?: fail(401, "La sesión terminó, vuelve a entrar")
            return ok(apiJson.encodeToString(issue(u)))
        }
        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val u = s.access[token] ?: fail(401, "La sesión venció")
        if (p == listOf("auth", "me")) return ok(apiJson.encodeToString(MeResponse(UserDto(u.id, u.email, u.name), orgsOf(u))))
        if (p.size == 2 && p[0] == "orgs") {
            if (p[1] !in u.roles) fail(403, "No perteneces a esa organización")
            return ok(apiJson.encodeToString(OrgDetailDto(p[1], s.accountsOf(p[1]).firstOrNull()?.id)))
        }
        val orgId = x.requestHeaders.getFirst("X-Org-Id") ?: fail(400, "Falta la organización (X-Org-Id)")
        val org = s.orgs.find { it.id == orgId } ?: fail(404, "Organización desconocida")
        val role = u.roles[org.id] ?: fail(403, "No perteneces a esa organización")
        val fx = if (org.valuation) Fx(s, org.id) else null
        val approver = role in APPROVERS

        // An approver may change any entry; an accountant only their own that isn't approved yet.
        fun writable(id: String): Entry {
            val h = s.entry(org.id, id).head
            if (!approver && (role == "VIEWER" || h.author != u.id || h.status == "APPROVED"))
                fail(403, "No puedes cambiar este movimiento")
            return h
        }
        fun pending(id: String): Entry {
            if (!approver) fail(403, "Solo un administrador puede aprobar o rechazar")
            return s.entry(org.id, id).head.also { if (it.status != "PENDING") fail(409, "El movimiento no está pendiente") }
        }
        fun mine(id: String): Entry = s.entry(org.id, id).head.also {
            if (it.author != u.id) fail(403, "Solo quien lo anotó puede hacerlo")
            if (it.status !in setOf("PENDING", "REJECTED")) fail(409, "El movimiento ya no espera aprobación")
        }
        fun edits(r: ApproveRequest) = r.edits?.let { apiJson.encodeToJsonElement(it) as JsonObject } ?: JsonObject(emptyMap())

        return when {
            m == "GET" && p == listOf("overview") -> ok(apiJson.encodeToString(overview(org, u, fx)))
            m == "GET" && p == listOf("accounts") -> ok(apiJson.encodeToString(s.accountsOf(org.id).map(s::accountDto)))
            m == "GET" && p == listOf("categories") -> ok(apiJson.encodeToString(s.tree()))
            m == "GET" && p == listOf("entries") -> {
                val limit = q["limit"]?.toInt() ?: 50
                val page = q["page"]?.toInt() ?: 1
                val list = s.filter(org.id, q).drop((page - 1) * limit).take(limit)
                ok(apiJson.encodeToString(Page(list.map { s.txDto(it, fx?.vals?.get(it.id)) })))
            }
            m == "GET" && p == listOf("entries", "summary") -> ok(apiJson.encodeToString(summary(org, q, fx)))
            m == "POST" && p == listOf("entries") -> {
                val e = s.create(org.id, u, role, apiJson.decodeFromString<CreateTransactionRequest>(body))
                ok(apiJson.encodeToString(s.txDto(e, Fx(s, org.id).takeIf { org.valuation }?.vals?.get(e.id))))
            }
            p.size == 2 && p[0] == "entries" -> when (m) {
                "GET" -> ok(apiJson.encodeToString(s.entry(org.id, p[1]).let { s.txDto(it, fx?.vals?.get(it.id)) }))
                "PATCH" -> {
                    val h = writable(p[1])
                    val changes = s.edit(h, apiJson.parseToJsonElement(body) as JsonObject)
                    if (changes.isNotEmpty()) s.log(h, if (h.status == "APPROVED") "UPDATE" else "EDIT_PENDING", u, changes)
                    val e = s.entry(org.id, p[1])
                    ok(apiJson.encodeToString(s.txDto(e, Fx(s, org.id).takeIf { org.valuation }?.vals?.get(e.id))))
                }
                "DELETE" -> {
                    val reason = apiJson.decodeFromString<DeleteRequest>(body).reason
                    if (reason.isBlank()) fail(400, "Indica el motivo")
                    val h = writable(p[1])
                    s.log(h, "DELETE", u, reason = reason)
                    h.legs.forEach { it.deleted = true }
                    204 to ""
                }
                else -> fail(405, "Método no permitido")
            }
            m == "GET" && p.size == 3 && p[0] == "entries" && p[2] == "history" ->
                ok(apiJson.encodeToString(s.entry(org.id, p[1]).head.history))
            m == "GET" && p.size == 3 && p[0] == "entries" && p[2] == "breakdown" -> {
                val e = s.entry(org.id, p[1])
                val v = fx?.vals?.get(e.id) ?: fail(404, "La valoración no está activa")
                val result = if (v.report != null && v.market != null) v.market - v.report else null
                ok(apiJson.encodeToString(BreakdownDto(v.report, v.market, v.status, result, v.fxExchange, v.fxHolding, v.parts)))
            }
            m == "GET" && p == listOf("valuation", "status") -> ok(apiJson.encodeToString(ValuationStatusDto(org.valuation, REPORT)))
            m == "GET" && p == listOf("rates") -> {
                val day = LocalDate.parse(q["day"] ?: fail(400, "Falta el día"))
                val rates = s.rates.table.keys.sorted().mapNotNull { c ->
                    s.rates.latest(c, day)?.let { c to SuggestedRateDto(it.value, it.key.toString(), "ELTOQUE") }
                }.toMap()
                ok(apiJson.encodeToString(RateSuggestionDto(day.toString(), rates)))
            }
            m == "GET" && p == listOf("approvals") ->
                ok(apiJson.encodeToString(ApprovalListDto(s.approvals(org.id, u, q["scope"] ?: "review"), s.counts(org.id, u))))
            m == "POST" && p.size == 3 && p[0] == "approvals" -> {
                when (p[2]) {
                    "approve" -> pending(p[1]).let { h ->
                        val changes = s.edit(h, edits(apiJson.decodeFromString(body.ifBlank { "{}" })))
                        s.setStatus(h, "APPROVED")
                        h.legs.forEach { it.reviewer = u.id }
                        s.log(h, "APPROVE", u, changes)
                    }
                    "reject" -> pending(p[1]).let { h ->
                        val reason = apiJson.decodeFromString<RejectRequest>(body).reason
                        if (reason.isBlank()) fail(400, "Indica el motivo del rechazo")
                        s.setStatus(h, "REJECTED")
                        h.legs.forEach { it.reviewer = u.id; it.rejectionReason = reason }
                        s.log(h, "REJECT", u, reason = reason)
                    }
                    "resubmit" -> mine(p[1]).let { h ->
                        val changes = s.edit(h, edits(apiJson.decodeFromString(body.ifBlank { "{}" })))
                        s.setStatus(h, "PENDING")
                        h.legs.forEach { it.rejectionReason = null; it.submittedAt = java.time.Instant.now() }
                        s.log(h, "RESUBMIT", u, changes)
                    }
                    "withdraw" -> mine(p[1]).let { h -> s.setStatus(h, "WITHDRAWN"); s.log(h, "WITHDRAW", u) }
                    else -> fail(404, "Ruta desconocida")
                }
                204 to ""
            }
            else -> fail(404, "Ruta desconocida")
        }
    }

    private fun overview(org: Org, u: User, fx: Fx?): OverviewDto {
        val s = store
        val accounts = s.accountsOf(org.id)
        val totals = LinkedHashMap<String, Long>()
        // The org's base currency first, so a reader that keeps order shows it on top.
        accounts.sortedBy { it.currency != org.base }.forEach { totals.merge(it.currency, s.balance(it), Long::plus) }
        val month = s.live(org.id).filter { it.status == "APPROVED" && YearMonth.from(s.day(it.date)) == YearMonth.now(s.zone) }
        val plain = month.filter(s::inTotals)
        val report = fx?.let {
            val incomes = plain.filter { e -> e.type == "INCOME" }.map { e -> fx.vals[e.id]!!.report }
            val expenses = plain.filter { e -> e.type == "EXPENSE" }.map { e -> fx.vals[e.id]!!.market }
            val spends = month.filter { e -> e.linkedBy == null && (e.type == "EXPENSE" || e.type == "EXCHANGE") }.map { e -> fx.vals[e.id]!! }
            val income = incomes.sumOf { it ?: 0 }
            val expense = expenses.sumOf { it ?: 0 }
            val cash = accounts.filter { a -> a.currency == REPORT }.sumOf(s::balance)
            ReportDto(
                REPORT, income, expense, income - expense,
                spends.sumOf { v -> if (v.report != null && v.market != null) v.market - v.report else 0 },
                spends.sumOf { v -> v.fxExchange }, spends.sumOf { v -> v.fxHolding },
                (incomes + expenses).count { v -> v == null }, spends.count { v -> v.status == "ESTIMATE" },
                fx.patrimony(cash),
            )
        }
        return OverviewDto(
            totals, accounts.map { AccountBalanceDto(it.id, it.name, it.currency, s.balance(it)) },
            s.sums(plain, "INCOME"), s.sums(plain, "EXPENSE"),
            s.debtsLeft(org.id, "RECEIVABLE"), s.debtsLeft(org.id, "PAYABLE"), s.counts(org.id, u), report,
        )
    }

    private fun summary(org: Org, q: Map<String, String>, fx: Fx?): SummaryDto {
        val list = store.filter(org.id, q)
        val plain = list.filter { it.status == "APPROVED" && store.inTotals(it) }
        val report = fx?.let {
            val incomes = plain.filter { it.type == "INCOME" }.map { fx.vals[it.id]!!.report }
            val expenses = plain.filter { it.type == "EXPENSE" }.map { fx.vals[it.id]!!.market }
            SummaryReportDto(REPORT, incomes.sumOf { it ?: 0 }, expenses.sumOf { it ?: 0 }, (incomes + expenses).count { it == null })
        }
        // A transfer counts once although both legs match.
        return SummaryDto(store.sums(plain, "INCOME"), store.sums(plain, "EXPENSE"), list.map { it.head }.distinct().size, report)
    }
}

fun main(args: Array<String>) {
    val stub = EcoStub.start(args.firstOrNull()?.toInt() ?: 8080)
    println("API:    ${stub.baseUrl}")
    println("Update: ${stub.updateUrl}")
}
