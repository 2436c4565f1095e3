package com.daltaren.ecoghost.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.daltaren.ecoghost.data.Home
import com.daltaren.ecoghost.data.net.OrgDto

/**
 * HomeContent called with an explicit Composer (HomeContentCall). The Compose compiler turns a
 * `@Composable () -> Unit` into a `(Composer, Int) -> Unit`, so the lambda is invoked in that form.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun HomeContentBlock(
    dto: OrgDto, name: String, home: Home, subtitle: String, enabled: Boolean,
    onPrimary: () -> Unit, onRetry: () -> Unit, onSeeAll: () -> Unit, onRefresh: () -> Unit,
    onDismiss: () -> Unit, onSelect: (String) -> Unit,
    composer: Composer, changed: Int, changed1: Int, changed2: Int,
) {
    val content: @Composable () -> Unit = {
        HomeContent(dto, name, home, subtitle, enabled, onRefresh, onPrimary, onRetry, onSeeAll, onDismiss, onSelect)
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
