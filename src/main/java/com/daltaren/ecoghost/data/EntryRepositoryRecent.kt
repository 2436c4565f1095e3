package com.daltaren.ecoghost.data

import com.daltaren.ecoghost.data.net.TransactionDto

/** Últimas 100 transacciones; lista vacía si la llamada falla. */
internal suspend fun EntryRepository.recentTransactions(): List<TransactionDto> =
    runCatching { api.transactions(100).data }.getOrDefault(emptyList())
