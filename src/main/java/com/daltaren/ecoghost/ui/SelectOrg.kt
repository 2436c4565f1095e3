package com.daltaren.ecoghost.ui

import com.daltaren.ecoghost.data.AuthRepository
import com.daltaren.ecoghost.data.net.OrgDto

/**
 * Suspends; the chosen organisation is handed to the repository unchanged.
 */
internal suspend fun selectOrg(repository: AuthRepository, dto: OrgDto) = repository.selectOrg(dto)
