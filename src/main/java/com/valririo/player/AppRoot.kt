/*
 * Hosts the whole player UI as one Compose tree whose screen is picked by a priority chain: update
 * or maintenance gate, server choice, login form, account panel, video player, home menu, then
 * catalogue. State lives in remembered MutableState holders and a UiState, while the login
 * credentials persist in the "iptv" SharedPreferences. On start, a launched effect fills the
 * catalogue from the cache, loads the remote settings, waits for a server choice when a list
 * exists, then logs in again. Login splits the loaded channels by kind into the live, movie and
 * series lists, and logout resets every one of those holders.
 */
package com.valririo.player

import android.content.*
import android.widget.VideoView
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first

typealias S<T> = MutableState<T>
typealias Chs = S<List<Channel>>

@Composable
fun <T> st(v: T) = remember { mutableStateOf(v) }

@Composable
fun Btn(t: String, on: () -> Unit) = Button(on) { Text(t) }

/**
 * True while maintenance is on or the installed build is older than the configured minimum, e.g.
 * VERSION_CODE 5 with minVersion 6; the UI then shows only the notice, and the start-up message
 * dialog stays closed.
 */
fun AppCfg.gated() = maintOn || BuildConfig.VERSION_CODE < minVersion

/**
 * Returns the app to a first-run state: removes the saved credentials and the catalogue cache
 * file, clears the parental state and resets every holder the composable reads, ending with onHome
 * true so the next login lands on the home menu.
 */
fun logout(prefs: SharedPreferences, ctx: Context, ui: UiState, parental: Parental, user: S<String>, pass: S<String>, session: S<Session?>,
           live: Chs, movies: Chs, series: Chs, expiry: S<String>, expiryTs: S<Long>,
           isTrial: S<Boolean>, progress: S<List<Progress>>, loggedIn: S<Boolean>, error: S<String>, onHome: S<Boolean>) {
    prefs.edit().remove("user").remove("pass").apply()
    cacheFile(ctx).delete()
    parental.clear()
    ui.tab = 0; ui.group = "Todos"; ui.search = ""; ui.sort = AppState.cfg.defaultSort; ui.selKey = null
    user.value = ""; pass.value = ""; session.value = null; listOf(live, movies, series).forEach { it.value = listOf() }
    expiry.value = ""; expiryTs.value = 0; isTrial.value = false; progress.value = listOf(); loggedIn.value = false; error.value = ""; onHome.value = true
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun AppRoot() {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("iptv", Context.MODE_PRIVATE) }
    val cfg = AppState.cfg
    // remember keeps one UiState across recompositions, so the default sort is applied only when
    // it is first created.
    val ui = remember { UiState().apply { sort = cfg.defaultSort } }
    val parental = remember { Parental(prefs) }
    val user = st(prefs.getString("user", "")!!); val pass = st(prefs.getString("pass", "")!!); val session = st<Session?>(null)
    val live = st(listOf<Channel>()); val movies = st(listOf<Channel>()); val series = st(listOf<Channel>())
    val expiry = st(""); val expiryTs = st(0L); val isTrial = st(false); val progress = st(listOf<Progress>())
    // A stored user name alone marks the session as logged in, so a restart shows the cached
    // catalogue before the network login finishes.
    val loggedIn = st(user.value.isNotEmpty()); val error = st(""); val onHome = st(true); val showAccount = st(false); val showMsg = st<String?>(null)
    val remote = st<RemoteCfg?>(null); val episodes = st<List<Channel>?>(null); val play = st<PlayRequest?>(null); val epg = st(listOf<Epg>()); val pin = st("")
    val scope = rememberCoroutineScope()
    // Splits a mixed list by kind (0 live, 1 movie, 2 series) and hands the distinct group names
    // to the parental filter for automatic locking.
    val fill = { l: List<Channel> ->
        live.value = l.filter { it.kind == 0 }; movies.value = l.filter { it.kind == 1 }; series.value = l.filter { it.kind == 2 }
        parental.autoLockAdult(l.mapNotNull { it.group }.distinct())
    }
    // Credentials are saved only after the server accepts them. If any of the three API loads
    // fails, the whole catalogue is rebuilt from the M3U task instead and saved as a snapshot. An
    // AuthException shows its message and logs out; any other failure keeps loggedIn true, so the
    // cached catalogue stays usable beside "Sem conexão".
    suspend fun doLogin() = try {
        val s = login(user.value, pass.value)
        session.value = s; expiry.value = s.expiry ?: ""; expiryTs.value = s.expiryTs ?: 0; isTrial.value = s.isTrial; error.value = ""
        prefs.edit().putString("user", s.user).putString("pass", s.pass).apply()
        loggedIn.value = true
        runCatching { (AppLoadLiveTask(s)() + AppLoadMoviesTask(s)() + AppLoadSeriesTask(s)()).also { fill(it); AppSaveCacheTask(ctx, it)() } }
            .getOrElse { AppParseM3uTask(s)().also { fill(it); AppSaveSnapshotTask(ctx, it)() } }
    } catch (e: AuthException) { error.value = e.message!!; loggedIn.value = false } catch (e: Exception) { error.value = "Sem conexão" }
    // The message dialog opens only when the message text hashes differently from the stored
    // msg_seen value and the app is not gated.
    LaunchedEffect(Unit) {
        if (loggedIn.value) fill(AppCachedLoader(ctx)())
        runCatching { AppRemoteConfigLoader(prefs)() }.onSuccess { r ->
            remote.value = r; AppDns.remote = r.dns
            if (!r.message.isNullOrEmpty() && r.message.hashCode() != prefs.getInt("msg_seen", 0) && !AppState.cfg.gated()) showMsg.value = r.message
        }
        // Suspends until either no server list is configured or the user has picked a server, so
        // the re-login uses that server's hosts.
        snapshotFlow { AppState.cfg.servers.isEmpty() || AppState.server != null }.first { it }
        if (loggedIn.value) doLogin()
    }
    // Re-keyed on the selected channel. The EPG is fetched only when enabled and when the key
    // belongs to a live channel, and any failure yields an empty guide.
    LaunchedEffect(ui.selKey) {
        val c = live.value.find { it.key == ui.selKey }
        epg.value = if (cfg.epg && c != null) runCatching { loadEpg(session.value!!, c) }.getOrDefault(listOf()) else listOf()
    }
    val tabs = listOf("Ao vivo", "Filmes", "Séries", "Continuar")
    val d = darkColorScheme()
    // A configured colour replaces only the primary colour of the dark scheme.
    MaterialTheme(cfg.color?.let { d.copy(primary = Color(it)) } ?: d) { Surface { Column(Modifier.fillMaxSize().padding(16.dp)) {
        val r = play.value
        // Branch order sets priority: a gate hides everything, the account panel hides the player,
        // and the player hides the menus.
        when {
            cfg.gated() -> Text(if (cfg.maintOn) cfg.maintText else cfg.updText + "\n" + cfg.updUrl)
            cfg.servers.isNotEmpty() && AppState.server == null -> {
                Text(cfg.banner)
                cfg.servers.forEach { Btn(it.name) { AppState.server = it } }
            }
            !loggedIn.value -> Column(Modifier.fillMaxSize().paint(painterResource(R.drawable.bg_login), contentScale = ContentScale.Crop)) {
                Image(painterResource(R.drawable.logo), null)
                Text(cfg.appName + "\n" + cfg.loginText)
                TextField(user.value, { user.value = it }, label = { Text("Usuário") })
                TextField(pass.value, { pass.value = it }, label = { Text("Senha") }, visualTransformation = PasswordVisualTransformation())
                Btn("Entrar") { scope.launch { doLogin() } }
                Text(error.value)
                remote.value?.run { listOf("Teste grátis: " to trialUrl, "WhatsApp: " to whatsapp) }?.forEach { (k, v) -> if (!v.isNullOrEmpty()) Text(k + v) }
            }
            showAccount.value -> {
                Text("Usuário: ${user.value}\nVencimento: ${expiry.value.ifEmpty { "sem vencimento" }}\n" + if (isTrial.value) "Conta de teste" else "Conta completa")
                // The range is inclusive, so N hosts give N+1 chips: 0 is Auto, and chip i selects
                // host i-1 in tryHosts. The choice is also stored as dns_mode.
                if (cfg.dnsOption) FlowRow { (0..AppDns.all().size).forEach { i ->
                    FilterChip(AppDns.chosen == i, { AppDns.setMode(i); prefs.edit().putInt("dns_mode", i).apply() }, { Text(if (i == 0) "Auto" else "DNS $i") })
                } }
                if (cfg.parental) FlowRow {
                    // Typing the saved PIN unlocks the parental groups at once, with no button
                    // press.
                    TextField(pin.value, { pin.value = it; if (it == parental.pin) parental.unlocked = true }, label = { Text("PIN") })
                    Btn("Salvar PIN") { parental.savePin(pin.value); pin.value = "" }
                    Btn("Limpar", parental::clear)
                }
                Btn("Fechar", AppCloseAccountAction(showAccount))
                Btn("Sair", AppLogoutAction(showAccount, prefs, ctx, ui, parental, user, pass, session, live, movies, series, expiry, expiryTs, isTrial, progress, loggedIn, error, onHome))
            }
            r != null -> {
                val ch = r.list[r.index]
                val v = remember { VideoView(ctx) }
                // Keyed on the request, so Anterior, Próximo or a resumed item restarts playback
                // at its start position in the same VideoView.
                LaunchedEffect(r) { v.setVideoPath(ch.url); v.seekTo(r.startPos.toInt()); v.start() }
                FlowRow {
                    // Puts this channel's position and duration at the front of the continue list
                    // and drops any older entry with the same key, then leaves the player.
                    Btn("Voltar") { progress.value = listOf(Progress(ch, v.currentPosition.toLong(), v.duration.toLong())) + progress.value.filter { it.ch.key != ch.key }; play.value = null }
                    // The index is clamped to the list bounds, and neighbouring items always start
                    // at 0.
                    Btn("Anterior") { play.value = PlayRequest(r.list, maxOf(r.index - 1, 0), 0) }
                    Btn("Próximo") { play.value = PlayRequest(r.list, minOf(r.index + 1, r.list.lastIndex), 0) }
                }
                AndroidView({ v })
            }
            onHome.value -> {
                Image(painterResource(R.drawable.banner), null, Modifier.fillMaxWidth())
                Text(cfg.appName + "\n" + error.value)
                FlowRow {
                    // The Continuar tab (index 3) appears only when it is enabled and some
                    // progress exists.
                    tabs.forEachIndexed { i, n -> if (i < 3 || cfg.cont && progress.value.isNotEmpty()) Btn(n) { ui.tab = i; onHome.value = false } }
                    Btn("Conta") { showAccount.value = true }
                }
            }
            else -> {
                // Tab 3 draws from the progress entries; the other tabs index the live, movie and
                // series holders. Hidden parental groups are removed before the group chips and
                // items are built.
                val src = (if (ui.tab == 3) progress.value.map { it.ch } else listOf(live, movies, series)[ui.tab].value).filter { !parental.isHiddenGroup(it.group) }
                FlowRow {
                    Btn("Início") { onHome.value = true }
                    tabs.forEachIndexed { i, n -> FilterChip(ui.tab == i, { ui.tab = i; ui.group = "Todos"; episodes.value = null }, { Text(n) }) }
                    // Cycles through 0 panel order, 1 name, 2 newest by added timestamp.
                    Btn("Ordem: " + listOf("painel", "nome", "recentes")[ui.sort]) { ui.sort = (ui.sort + 1) % 3 }
                }
                TextField(ui.search, { ui.search = it }, label = { Text("Buscar") })
                // A long press toggles a group's lock only once a PIN exists; a plain click
                // selects the group.
                FlowRow { (listOf("Todos") + src.mapNotNull { it.group }.distinct()).forEach { g ->
                    Text(g, Modifier.combinedClickable(onLongClick = { if (parental.pin.isNotEmpty()) parental.toggle(g) }) { ui.group = g }.padding(8.dp),
                        if (ui.group == g) Color.Yellow else Color.Unspecified)
                } }
                epg.value.take(2).forEach { Text("${it.title}: ${it.desc}") }
                // A loaded episode list replaces the filtered catalogue until a tab chip clears
                // it. Otherwise the group and the case-insensitive name search apply, then the
                // sort.
                val list = episodes.value ?: src.filter { (ui.group == "Todos" || it.group == ui.group) && it.name.contains(ui.search, true) }
                    .let { l -> when (ui.sort) { 1 -> l.sortedBy { it.name.lowercase() }; 2 -> l.sortedByDescending { it.added }; else -> l } }
                LazyColumn { itemsIndexed(list) { i, c ->
                    Text(c.name + (c.quality?.let { " [$it]" } ?: ""), Modifier.clickable {
                        ui.selKey = c.key
                        // The resume position is used only on the Continuar tab. A series entry
                        // loads its episodes instead, and a failed load leaves episodes null, so
                        // the catalogue shows again.
                        if (c.seriesId == null) play.value = PlayRequest(list, i, progress.value.find { ui.tab == 3 && it.ch.key == c.key }?.pos ?: 0)
                        else session.value?.let { scope.launch { episodes.value = runCatching { AppLoadEpisodesTask(it, c.seriesId, c)() }.getOrNull() } }
                    })
                } }
            }
        }
        // Shown over whichever screen is active; only the OK button dismisses it.
        showMsg.value?.let { AlertDialog(AppNoOpAction(), { Btn("OK", AppDismissMessageAction(prefs, it, showMsg)) }, text = { Text(it) }) }
    } } }
}
