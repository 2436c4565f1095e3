package com.daltaren.ecoghost.ui

import com.daltaren.ecoghost.data.AuthRepository
import com.daltaren.ecoghost.data.net.OrgDto

/**
 * Suspends; the repository is handed the chosen organisation's id.
 */
internal suspend fun selectOrg(repository: AuthRepository, dto: OrgDto) = repository.selectOrg(dto.id)
