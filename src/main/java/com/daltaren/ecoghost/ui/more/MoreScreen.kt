/*
 * Renders the "Más" tab and an organization picker as stateless Compose UI: data arrives as
 * parameters and each user action goes out through a callback, so the caller owns theme,
 * organization and session state. MoreScreen stacks a profile card, the active organization with
 * its role and base currency, an optional approvals entry, a three-way theme selector, logout and
 * a version footer from Updater. OrgList lists organizations for selection. Both render role codes
 * through roleLabel, so a new role code needs an entry in the shared map or it appears raw.
 */
package com.daltaren.ecoghost.ui.more

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.daltaren.ecoghost.data.net.OrgDto
import com.daltaren.ecoghost.data.net.UserDto
import com.daltaren.ecoghost.ui.common.Avatar
import com.daltaren.ecoghost.ui.common.EcoCard
import com.daltaren.ecoghost.ui.common.SectionTitle
import com.daltaren.ecoghost.ui.theme.Eco
import com.daltaren.ecoghost.ui.theme.EcoShape
import com.daltaren.ecoghost.ui.theme.ThemeMode
import com.daltaren.ecoghost.update.Updater

/**
 * Keys are server role codes matched exactly and case-sensitively; values are the Spanish labels
 * shown to the user.
 */
private val ROLES = mapOf("OWNER" to "Dueño", "ADMIN" to "Administrador", "ACCOUNTANT" to "Contable", "VIEWER" to "Solo lectura")
/**
 * Unknown codes fall back to themselves, e.g. "ADMIN" gives "Administrador" while "AUDITOR" is
 * shown as "AUDITOR".
 */
fun roleLabel(role: String) = ROLES[role] ?: role

/**
 * Pestaña Más: perfil, organización activa, conmutador de tema, aprobaciones
 * y cierre de sesión.
 */
@Composable
fun MoreScreen(
    user: UserDto,
    org: OrgDto,
    theme: ThemeMode,
    onTheme: (ThemeMode) -> Unit,
    onSwitchOrg: () -> Unit,
    onLogout: () -> Unit,
    /** Null → no se muestra "Aprobaciones". OWNER/ADMIN revisan lo que anotan
     *  los demás; el resto ve el estado de lo que envió. */
    onApprovals: (() -> Unit)? = null,
) {
    val c = Eco.colors
    // The context is read here only so the footer can ask Updater for the version name.
    val context = LocalContext.current
    // The whole screen scrolls as one column; rememberScrollState keeps the offset across
    // recompositions.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
    ) {
        Text("Más", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))

        EcoCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(user.name, 44)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(user.name, style = MaterialTheme.typography.titleMedium)
                    Text(user.email, color = c.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        SectionTitle("Organización")
        // The entire card is the tap target; it only reports the tap, and the caller decides how
        // the switch happens.
        EcoCard(Modifier.fillMaxWidth().clickable(onClick = onSwitchOrg)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Storefront, null, tint = c.accent)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(org.name, style = MaterialTheme.typography.titleSmall)
                    // The subtitle joins the label and currency, e.g. role "OWNER" with currency
                    // "EUR" gives "Dueño · moneda EUR".
                    Text("${roleLabel(org.role)} · moneda ${org.baseCurrency}", color = c.muted, style = MaterialTheme.typography.bodySmall)
                }
                Text("Cambiar", color = c.accent, style = MaterialTheme.typography.labelMedium)
            }
        }

        // Visibility depends only on whether a callback was passed; the role changes the subtitle
        // wording, not whether the card appears.
        if (onApprovals != null) {
            // Padding comes before clickable, so the 8dp gap above the card is outside the tap
            // area.
            EcoCard(Modifier.fillMaxWidth().padding(top = 8.dp).clickable(onClick = onApprovals)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.FactCheck, null, tint = c.accent)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("Aprobaciones", style = MaterialTheme.typography.titleSmall)
                        // Only OWNER and ADMIN get the reviewer wording; every other role,
                        // including unmapped codes, gets the submitter wording.
                        Text(
                            if (org.role == "OWNER" || org.role == "ADMIN") "Revisar lo que anotan los demás y tus envíos"
                            else "Tus envíos pendientes y rechazados",
                            color = c.muted, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }

        SectionTitle("Tema")
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // Each mode is paired with its label, and the list index is what itemShape uses to
            // choose which corners to round.
            listOf(ThemeMode.SYSTEM to "Sistema", ThemeMode.LIGHT to "Claro", ThemeMode.DARK to "Oscuro")
                .forEachIndexed { i, (mode, label) ->
                    SegmentedButton(
                        selected = theme == mode,
                        onClick = { onTheme(mode) },
                        shape = SegmentedButtonDefaults.itemShape(i, 3, EcoShape.field),
                        colors = SegmentedButtonDefaults.colors(activeContainerColor = c.accentSoft, activeContentColor = c.text),
                        label = { Text(label) },
                    )
                }
        }

        SectionTitle("Sesión")
        // A tap calls onLogout directly; any confirmation step is up to the caller.
        EcoCard(Modifier.fillMaxWidth().clickable(onClick = onLogout)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Outlined.Logout, null, tint = c.danger)
                Spacer(Modifier.width(12.dp))
                Text("Cerrar sesión", color = c.danger, style = MaterialTheme.typography.titleSmall)
            }
        }

        // The footer shows the app name followed by whatever name Updater reports for this
        // context.
        Text(
            "EcoGhost ${Updater.currentName(context)}",
            modifier = Modifier.padding(vertical = 24.dp),
            color = c.muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Selector de organización. */
@Composable
fun OrgList(orgs: List<OrgDto>, current: OrgDto?, onSelect: (OrgDto) -> Unit) {
    val c = Eco.colors
    // Zero spacing lets rows touch, so the dividers are the only separation between them.
    Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(0.dp)) {
        Text("Tus organizaciones", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 8.dp))
        // A divider is drawn before every row except the first, so n organizations give n−1
        // dividers; an empty list shows only the heading.
        orgs.forEachIndexed { i, o ->
            if (i > 0) HorizontalDivider(color = c.line)
            Row(
                Modifier.fillMaxWidth().clickable { onSelect(o) }.padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Storefront, null, tint = c.muted)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(o.name, style = MaterialTheme.typography.titleSmall)
                    Text("${roleLabel(o.role)} · ${o.baseCurrency}", color = c.muted, style = MaterialTheme.typography.bodySmall)
                }
                // Orgs are matched by id, not by object equality, so a reloaded copy of the active
                // org still gets the check. If current is null, no row is marked. The "Actual"
                // description is kept because the check is the only sign of the current org.
                if (o.id == current?.id) Icon(Icons.Outlined.Check, "Actual", tint = c.accent, modifier = Modifier.size(20.dp))
            }
        }
    }
}
