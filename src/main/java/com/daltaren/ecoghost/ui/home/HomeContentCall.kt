/*
 * Stores each argument for HomeContentBlock, so that the same call can be run again later by
 * calling this object with a Composer.
 */
package com.daltaren.ecoghost.ui.home

import androidx.compose.runtime.Composer
import com.daltaren.ecoghost.data.Home
import com.daltaren.ecoghost.data.net.OrgDto

class HomeContentCall(
  val dto: OrgDto,
  val name: String,
  val home: Home,
  val subtitle: String,
  val enabled: Boolean,
  val onPrimary: () -> Unit,
  val onRetry: () -> Unit,
  val onSeeAll: () -> Unit,
  val onRefresh: () -> Unit,
  val onDismiss: () -> Unit,
  val onSelect: (String) -> Unit,
  val changed: Int,
  val changed1: Int,
  val changed2: Int
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, i: Int) {
    // The Int argument is ignored. The first flag word gets its lowest bit set, and the other two
    // flag words pass through unchanged.
    HomeContentBlock(dto, name, home, subtitle, enabled, onPrimary, onRetry, onSeeAll,
        onRefresh, onDismiss, onSelect, composer, changed or 1, changed1, changed2)
  }
}
