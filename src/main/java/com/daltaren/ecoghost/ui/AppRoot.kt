/*
 * Renders the app's navigation root, switching whole screens on the session state that
 * AuthRepository exposes: a spinner while loading, login, an offline retry view, an organisation
 * picker, or the main shell. Main holds the local navigation state: the selected tab, an approvals
 * overlay and three sheet flags. Its bottom bar, its screens and the sheets all change that state
 * only through callbacks. Role strings from the current organisation decide what each child may
 * show. Org switches, logout and retries are launched as coroutines on the repository, and the
 * resulting session change redraws this tree.
 */
package com.daltaren.ecoghost.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.daltaren.ecoghost.data.AuthRepository
import com.daltaren.ecoghost.data.Session
import com.daltaren.ecoghost.data.session.SessionStore
import com.daltaren.ecoghost.ui.approvals.ApprovalsScreen
import com.daltaren.ecoghost.ui.entry.EntrySheet
import com.daltaren.ecoghost.ui.home.HomeScreen
import com.daltaren.ecoghost.ui.login.LoginScreen
import com.daltaren.ecoghost.ui.more.MoreScreen
import com.daltaren.ecoghost.ui.more.OrgList
import com.daltaren.ecoghost.ui.movements.MovementDetailSheet
import com.daltaren.ecoghost.ui.movements.MovementsScreen
import com.daltaren.ecoghost.ui.theme.Eco
import com.daltaren.ecoghost.ui.theme.EcoShape
import com.daltaren.ecoghost.ui.theme.ThemeMode
import kotlinx.coroutines.launch

/** Raíz de la app: sesión → login / selección de cuenta / Hoy / Movimientos / Más. */
@Composable
fun AppRoot(auth: AuthRepository, store: SessionStore, theme: ThemeMode) {
  // collectAsState is called without an initial value, so session must be a state flow; each new
  // session value recomposes the branch below.
  val session by auth.session.collectAsState()
  val colors = Eco.colors
  Box(Modifier.fillMaxSize().background(colors.bg)) {
    // Binding s lets the Offline and LoggedIn branches read their fields with smart casts.
    when (val s = session) {
      Session.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = colors.accent)
      }
      Session.LoggedOut -> LoginScreen()
      is Session.Offline -> Offline(s.message) { auth.restore() }
      is Session.LoggedIn ->
        if (s.org == null) PickOrg(s, auth) else Main(s, auth, store, theme)
    }
  }
}

/**
 * The retry callback is a suspend function, so the button starts it in a composition-scoped
 * coroutine rather than calling it directly.
 */
@Composable
private fun Offline(message: String, retry: suspend () -> Unit) {
  // This scope is cancelled when Offline leaves composition, for example when restore() publishes
  // a new session.
  val scope = rememberCoroutineScope()
  val colors = Eco.colors
  Column(
    Modifier.fillMaxSize().padding(32.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Icon(Icons.Outlined.CloudOff, null, Modifier.size(40.dp), tint = colors.muted)
    Text(message, style = MaterialTheme.typography.titleMedium)
    Text("Revisa la conexión y vuelve a intentarlo.", color = colors.muted)
    Button(
      onClick = { scope.launch { retry() } },
      shape = EcoShape.field,
      colors = ButtonDefaults.buttonColors(containerColor = colors.accent, contentColor = colors.onAccent),
    ) { Text("Reintentar") }
  }
}

/**
 * Shown when logged in but no organisation is selected yet.
 */
@Composable
private fun PickOrg(s: Session.LoggedIn, repository: AuthRepository) {
  val scope = rememberCoroutineScope()
  Column(Modifier.fillMaxSize().statusBarsPadding().padding(top = 32.dp)) {
    // With no organisations, the only action is to reload the session through restore().
    if (s.orgs.isEmpty()) {
      Text(
        "No perteneces a ninguna organización todavía.",
        modifier = Modifier.padding(16.dp),
      )
      TextButton(
        onClick = { scope.launch { repository.restore() } },
        modifier = Modifier.padding(horizontal = 8.dp),
      ) { Text("Reintentar") }
    } else {
      // current is null because nothing is selected yet. Choosing an entry calls selectOrg, and
      // the session update then sends AppRoot into Main.
      OrgList(s.orgs, current = null, onSelect = { scope.launch { repository.selectOrg(it.id) } })
    }
  }
}

@Composable
private fun Main(s: Session.LoggedIn, repository: AuthRepository, store: SessionStore, theme: ThemeMode) {
  // AppRoot only calls Main with a non-null org; this line narrows the type for the rest of the
  // function.
  val org = s.org ?: return
  // tab and approvals use rememberSaveable, so they survive activity recreation. The three sheet
  // flags below use plain remember and reset to closed.
  var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
  var orgSheet by remember { mutableStateOf(false) }
  var approvals by rememberSaveable { mutableStateOf(false) }
  var entry by remember { mutableStateOf(false) }
  // Holds the id of the movement whose detail sheet is open, or null when none is open.
  var detail by remember { mutableStateOf<String?>(null) }
  val snackbar = remember { SnackbarHostState() }
  val scope = rememberCoroutineScope()
  val colors = Eco.colors
  // Any role string except exactly "VIEWER" may write, so an unexpected role value is allowed to
  // write.
  val canWrite = org.role != "VIEWER"
  // Approval rights need an exact match on OWNER or ADMIN. A role such as "EDITOR" gets canWrite
  // true but canApprove false.
  val canApprove = org.role == "OWNER" || org.role == "ADMIN"

  // Atrás sale de subpantallas hacia Hoy (y no cierra la app desde Más/otro tab).
  BackHandler(enabled = tab != Tab.HOME) { tab = Tab.HOME }

  Scaffold(
    bottomBar = {
      BottomBar(tab, canWrite, onTab = { tab = it; approvals = false }, onAdd = { entry = true })
    },
    snackbarHost = { SnackbarHost(snackbar) },
    containerColor = colors.bg,
  ) { padding ->
    Box(Modifier.padding(padding).statusBarsPadding()) {
      // The approvals overlay takes precedence over whichever tab is selected, and the tab value
      // is kept underneath it.
      when {
        approvals -> ApprovalsScreen(
          orgId = org.id,
          canApprove = canApprove,
          onDone = { approvals = false },
          snack = { scope.launch { snackbar.showSnackbar(it) } },
        )
        else -> when (tab) {
          Tab.HOME -> HomeScreen(
            org = org,
            userName = s.user.name,
            onOrgClick = { orgSheet = true },
            onAvatarClick = { tab = Tab.MORE },
            onSeeAll = { tab = Tab.TXS },
            onApprovals = { approvals = true },
            onOpen = { detail = it },
          )
          // The trailing lambda receives a movement id and opens the shared detail sheet, the same
          // path as Home's onOpen.
          Tab.TXS -> MovementsScreen(org.id, canWrite) { detail = it }
          Tab.DEBTS -> Soon(
            "Deudas",
            "Lo que te deben y lo que debes, con sus pagos.",
          )
          Tab.ANALYSIS -> Soon("Análisis", "Gastos por categoría, meses y presupuestos.")
          Tab.MORE -> MoreScreen(
            user = s.user,
            org = org,
            theme = theme,
            onTheme = { scope.launch { store.saveTheme(it) } },
            onSwitchOrg = { orgSheet = true },
            onLogout = { scope.launch { repository.logout() } },
            onApprovals = if (canWrite) ({ approvals = true }) else null,
          )
        }
      }
    }
  }

  // The sheets are composed after the Scaffold, outside its content, so they open over whichever
  // tab or overlay is showing. Each snack lambda shows its message through the single shared
  // SnackbarHostState.
  if (entry) EntrySheet(org.id, { entry = false }, snack = { scope.launch { snackbar.showSnackbar(it) } })

  // Clearing detail on dismiss removes the sheet from composition.
  detail?.let { id ->
    MovementDetailSheet(
      movementId = id,
      orgId = org.id,
      canApprove = canApprove,
      onDismiss = { detail = null },
      snack = { scope.launch { snackbar.showSnackbar(it) } },
    )
  }

  if (orgSheet) {
    ModalBottomSheet(onDismissRequest = { orgSheet = false }, shape = EcoShape.sheet, containerColor = colors.surface) {
      OrgList(
        orgs = s.orgs,
        current = org,
        onSelect = { orgSheet = false; scope.launch { repository.selectOrg(it.id) } },
      )
    }
  }
}

/**
 * Placeholder for tabs that have no screen yet; the body always ends with the fixed next-version
 * line.
 */
@Composable
private fun Soon(title: String, body: String) {
  val colors = Eco.colors
  Column(Modifier.fillMaxSize().padding(16.dp)) {
    Text(title, style = MaterialTheme.typography.headlineMedium)
    Text(body + "\nLlega en la próxima versión.", modifier = Modifier.padding(top = 8.dp), color = colors.muted)
  }
}

/**
 * Every slot gets weight 1f, so the width is split evenly. That gives five slots when canWrite is
 * true (two tabs, the add button, two tabs) and four when it is false.
 */
@Composable
private fun BottomBar(tab: Tab, canWrite: Boolean, onTab: (Tab) -> Unit, onAdd: () -> Unit) {
  val colors = Eco.colors
  Column(Modifier.background(colors.surface).navigationBarsPadding()) {
    HorizontalDivider(color = colors.line)
    Row(Modifier.fillMaxWidth().height(64.dp), verticalAlignment = Alignment.CenterVertically) {
      TabItem(Icons.Outlined.Home, "Inicio", tab == Tab.HOME, Modifier.weight(1f)) { onTab(Tab.HOME) }
      TabItem(Icons.Outlined.ReceiptLong, "Movim.", tab == Tab.TXS, Modifier.weight(1f)) { onTab(Tab.TXS) }
      // FAB central: sólo rol con captura.
      if (canWrite) {
        // The add button sits in the middle slot and only sets entry, which opens EntrySheet in
        // Main.
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
          Box(
            Modifier.size(48.dp).clip(EcoShape.fab).background(colors.accent).clickable(onClick = onAdd),
            contentAlignment = Alignment.Center,
          ) { Icon(Icons.Outlined.Add, "Anotar", Modifier.size(28.dp), tint = colors.onAccent) }
        }
      }
      TabItem(Icons.Outlined.Handshake, "Deudas", tab == Tab.DEBTS, Modifier.weight(1f)) { onTab(Tab.DEBTS) }
      TabItem(Icons.Outlined.Insights, "Análisis", tab == Tab.ANALYSIS, Modifier.weight(1f)) { onTab(Tab.ANALYSIS) }
    }
  }
}

/**
 * The icon has no content description because the label text below it already names the tab.
 */
@Composable
private fun TabItem(icon: ImageVector, label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
  val colors = Eco.colors
  val tint = if (selected) colors.accent else colors.muted
  // fillMaxSize inside the weighted slot makes the whole 64 dp high cell clickable, not just the
  // icon and label.
  Column(
    modifier.fillMaxSize().clickable(onClick = onClick),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    Icon(icon, null, Modifier.size(24.dp), tint = tint)
    Text(label, color = tint, style = MaterialTheme.typography.labelMedium)
  }
}

/** The bottom bar's tabs, plus MORE, reached from Home's avatar. */
private enum class Tab { HOME, TXS, DEBTS, ANALYSIS, MORE }
