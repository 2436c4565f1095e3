// Stand-in for the app's REST backend, which can't be had here: its starting data, dated relative
// to today so every screen has recent movements. The logins are listed in EcoStub.kt.
package com.daltaren.ecoghost.stub

import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit

fun Store.seed() {
    orgs += Org("o1", "Taller La Esquina", "CUP", valuation = true)
    orgs += Org("o2", "Café Brisa", "EUR", valuation = false)
    users += User("u1", "owner@eco.test", "Ana Ruiz", "eco123", mapOf("o1" to "OWNER", "o2" to "OWNER"))
    users += User("u2", "contador@eco.test", "Luis Pérez", "eco123", mapOf("o1" to "ACCOUNTANT"))
    users += User("u3", "visor@eco.test", "Marta Gil", "eco123", mapOf("o1" to "VIEWER"))

    accounts += Account("a1", "o1", "Caja", "CASH", "CUP", 15_000_000)
    accounts += Account("a2", "o1", "Banco Metropolitano", "BANK", "CUP", 40_000_000)
    accounts += Account("a3", "o1", "Caja dólares", "CASH", "USD", 150_000)
    accounts += Account("a4", "o1", "Cuenta euros", "BANK", "EUR", 60_000)
    accounts += Account("a5", "o1", "Tarjeta USD", "CARD", "USD", 50_000)
    accounts += Account("a6", "o2", "Caja", "CASH", "EUR", 120_000)
    accounts += Account("a7", "o2", "Banco", "BANK", "EUR", 500_000)
    accounts += Account("a8", "o2", "Caja USD", "CASH", "USD", 30_000)

    fun root(id: String, name: String, kind: String, icon: String, color: String, vararg children: Pair<String, String>) {
        cats += Cat(id, name, kind, null, icon, color)
        children.forEach { (cid, cname) -> cats += Cat(cid, cname, kind, id, null, null) }
    }
    root("c1", "Ventas", "INCOME", "sell", "#2E7D32", "c11" to "Servicios", "c12" to "Productos")
    root("c2", "Compras", "EXPENSE", "shopping_cart", "#C62828", "c21" to "Insumos", "c22" to "Equipos")
    root("c3", "Local", "EXPENSE", "store", "#6A1B9A", "c31" to "Alquiler", "c32" to "Electricidad", "c33" to "Internet")
    root("c4", "Personal", "EXPENSE", "group", "#1565C0", "c41" to "Salarios", "c42" to "Comidas")
    cats += Cat("c9", "Ajuste de saldo", "BOTH", null, "tune", "#757575", adjustment = true)

    debts += Debt("d1", "o1", "Carlos Méndez", "RECEIVABLE", "CUP", 4_000_000)
    debts += Debt("d2", "o1", "Ferretería El Clavo", "PAYABLE", "USD", 35_000)

    val today = LocalDate.now(zone)
    fun add(
        org: String, daysAgo: Int, type: String, acc: String, amount: Long, desc: String, cat: String? = null,
        by: String = "u1", status: String = "APPROVED", to: String? = null, toAmount: Long? = null,
        notes: String? = null, debt: String? = null, source: String? = null, reason: String? = null,
    ) {
        val at = if (daysAgo == 0) Instant.now().minus(1, ChronoUnit.HOURS)
            else today.minusDays(daysAgo.toLong()).atTime(9 + daysAgo % 8, daysAgo * 7 % 60).atZone(zone).toInstant()
        val e = book(org, by, at, desc, amount, type, acc, cat, notes, status, to, toAmount, debt, source, at)
        val owner = users.first()
        val later = at.plus(2, ChronoUnit.HOURS).toString()
        if (by != owner.id && status != "PENDING") {
            e.legs.forEach { it.reviewer = owner.id; it.rejectionReason = reason }
            e.history += com.daltaren.ecoghost.data.net.HistoryEntryDto(
                if (status == "REJECTED") "REJECT" else "APPROVE", later, named(owner.id), "app", reason,
            )
        }
    }

    // Routine movements of the workshop over four months.
    val jobs = listOf("de motor", "de frenos", "eléctrica", "de caja de cambios")
    for (d in 120 downTo 1) {
        if (d % 6 == 2) add("o1", d, "INCOME", "a1", (8_000L + d * 37 % 17 * 1_000) * 100, "Reparación ${jobs[d % 4]}", "c11")
        if (d % 9 == 4) add("o1", d, "EXPENSE", "a1", (3_000L + d * 53 % 6 * 500) * 100, "Insumos de taller", "c21")
        if (d % 30 == 5) add("o1", d, "EXPENSE", "a2", 1_500_000, "Alquiler del local", "c31")
        if (d % 30 == 8) add("o1", d, "EXPENSE", "a2", 250_000L + d * 1_000, "Electricidad", "c32")
        if (d % 30 == 11) add("o1", d, "EXPENSE", "a3", 2_500, "Internet", "c33")
        if (d % 30 == 15) add("o1", d, "EXPENSE", "a2", 3_000_000, "Salarios", "c41", notes = "Pago quincenal del equipo")
        if (d % 14 == 3) add("o1", d, "EXPENSE", "a4", 4_500, "Almuerzo del equipo", "c42")
    }
    add("o1", 100, "EXCHANGE", "a3", 30_000, "Cambio de dólares", to = "a1", toAmount = 9_600_000)
    add("o1", 70, "INCOME", "a2", 150_000, "Ajuste tras conciliar el banco", "c9")
    add("o1", 60, "TRANSFER", "a1", 5_000_000, "Depósito en el banco", to = "a2")
    add("o1", 51, "EXPENSE", "a1", 420_000, "Pintura para el local", "c22")
    add("o1", 40, "EXCHANGE", "a3", 20_000, "Compra de euros", to = "a4", toAmount = 18_400)
    add("o1", 20, "INCOME", "a1", 2_200_000, "Venta de piezas usadas", "c12", by = "u2", source = "telegram")
    add("o1", 12, "INCOME", "a1", 1_500_000, "Cobro parcial a Carlos Méndez", debt = "d1")
    add("o1", 5, "EXPENSE", "a1", 800_000, "Cena con cliente", "c42", by = "u2", status = "REJECTED",
        reason = "Es un gasto personal, no del taller")
    add("o1", 2, "EXPENSE", "a1", 1_200_000, "Llave dinamométrica", "c22", by = "u2", status = "PENDING")
    add("o1", 1, "TRANSFER", "a3", 10_000, "Recarga de la tarjeta", by = "u2", status = "PENDING", to = "a5")
    add("o1", 0, "EXPENSE", "a1", 90_000, "Tornillería", "c21", notes = "Para el pedido de la semana")

    for (d in 30 downTo 1 step 3) add("o2", d, "INCOME", "a6", 20_000L + d * 500, "Ventas del día", "c12")
    for (d in listOf(24, 14, 4)) add("o2", d, "EXPENSE", "a7", 18_000, "Café en grano", "c21")
    add("o2", 15, "TRANSFER", "a6", 100_000, "Depósito en el banco", to = "a7")
}
