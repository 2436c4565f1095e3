/*
 * Suspends while the auth repository logs the current user out.
 */
package com.daltaren.ecoghost.ui

import com.daltaren.ecoghost.data.AuthRepository

internal suspend fun logoutUser(repository: AuthRepository) = repository.logout()
