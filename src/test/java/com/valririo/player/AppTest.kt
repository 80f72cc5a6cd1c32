package com.valririo.player

import android.view.*
import android.widget.VideoView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.*

val ctx get() = getApplicationContext<android.content.Context>()
val prefs get() = ctx.getSharedPreferences("iptv", 0)

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val port = ServerSocket(0).use { it.localPort }
    val panel = ProcessBuilder("python3", "stubs/panel.py", "$port").redirectError(ProcessBuilder.Redirect.DISCARD).start()
    lateinit var app: ActivityScenario<MainActivity>

    @Before fun setUp() {
        for (i in 0..100) if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(50)
        prefs.edit().putString("cfg_url", "http://127.0.0.1:$port/painel/config.php").apply()
        AppState.cfg = AppCfg(); AppState.server = null
    }
    @After fun tearDown() { app.close(); panel.destroy() }

    fun launch() { app = ActivityScenario.launch(MainActivity::class.java) }
    fun wait(t: String) = rule.waitUntil(9000) { rule.onAllNodesWithText(t, true).fetchSemanticsNodes().isNotEmpty() }
    fun gone(t: String) = rule.onNodeWithText(t, true).assertDoesNotExist()
    fun click(t: String) { wait(t); rule.onNodeWithText(t, true).performClick() }
    fun type(field: String, t: String) = rule.onNodeWithText(field).performTextInput(t)
    fun login(p: String = "1234") { launch(); click("OK"); click("Local"); type("Usuário", "ana"); type("Senha", p); click("Entrar") }
    fun video(): VideoView {
        rule.waitForIdle()
        var v: VideoView? = null
        fun find(x: View) { if (x is VideoView) v = x else if (x is ViewGroup) for (i in 0 until x.childCount) find(x.getChildAt(i)) }
        app.onActivity { find(it.window.decorView) }
        return v!!
    }

    @Test fun startShowsPanelNameAndMessageOnce() {
        launch(); click("OK"); click("Local")
        wait("Painel Teste")
        assertEquals("Bem-vindo!".hashCode(), prefs.getInt("msg_seen", 0))
        app.close(); launch()
        wait("Teste grátis")
        gone("Bem-vindo!")
    }

    @Test fun unreachablePanelKeepsCachedMaintenanceConfig() {
        prefs.edit().putString("cfg", """{"maintOn":true,"maintText":"Em manutenção"}""").putString("cfg_url", "http://127.0.0.1:1/").apply()
        launch()
        wait("Em manutenção")
        assertThrows(IOException::class.java) { runBlocking { fetchConfig(prefs, true) } }
        assertTrue(AppState.cfg.maintOn)
    }

    @Test fun loginRefusedThenFillsCatalogueAndCacheShownOnRestart() {
        login("errada")
        wait("Usuário ou senha inválidos")
        rule.onNodeWithText("Senha").performTextClearance()
        type("Senha", "1234"); click("Entrar"); click("Filmes")
        wait("Fuga")
        assertEquals(6, runBlocking { loadCache(ctx) }.size)
        app.close(); panel.destroy(); launch()
        wait("Sem conexão"); click("Séries")
        wait("A Casa")
    }

    @Test fun catalogueFiltersByGroupAndSearchAndOpensEpisodes() {
        login(); click("Ao vivo"); click("Notícias")
        gone("Noite Quente")
        type("Buscar", "econ")
        gone("Jornal")
        wait("Economia HD [HD]")
        rule.onNodeWithText("Buscar").performTextClearance()
        click("Séries"); click("A Casa")
        wait("A Casa 2x1")
    }

    @Test fun playerSavesProgressAndContinueResumes() {
        login(); click("Filmes"); click("Fuga")
        assertTrue(shadowOf(video()).videoURIString.endsWith("/movie/ana/1234/22.mkv"))
        video().seekTo(5000)
        click("Voltar"); click("Início"); click("Continuar"); click("Fuga")
        assertEquals(5000, video().currentPosition)
    }

    @Test fun accountClosesAndLogsOut() {
        login(); click("Conta"); click("Fechar"); click("Conta")
        wait("Conta de teste")
        click("Sair")
        wait("Entrar")
        assertNull(prefs.getString("user", null))
    }

    @Test fun parentalHidesLockedGroupsUntilPin() {
        login(); click("Conta")
        type("PIN", "4321")
        click("Salvar PIN"); click("Fechar"); click("Ao vivo")
        wait("Jornal")
        gone("Noite Quente")
        rule.onNodeWithText("Notícias").performTouchInput { longClick() }
        gone("Jornal")
        type("PIN para desbloquear", "4321")
        wait("Noite Quente")
    }
}

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun parseM3uKindsAttributesAndGroups() {
        val l = parseM3u("#EXTM3U\n#EXTINF:-1 tvg-logo=\"L\" group-title=\"G\",Jornal, 24h\nhttp://h/live/u/p/1.ts\n#EXTINF:-1,F\nhttp://h/movie/u/p/2.mp4\n#EXTINF:-1,E\nhttp://h/series/u/p/3.mp4")
        assertEquals(listOf(0, 1, 2), l.map { it.kind })
        assertEquals(listOf(" 24h", "L", "G", "http://h/live/u/p/1.ts"), l[0].run { listOf(name, logo, group, url) })
        assertNull(l[1].group)
    }

    @Test fun detectQualityFromNameWords() =
        assertEquals(listOf("4K", "FHD", "HD", "SD", null), listOf("Filme UHD", "Canal 1080p", "HD Max", "Esporte SD", "HDTV").map(::detectQuality))

    @Test fun applyCfgKeepsDefaultsForMissingKeys() {
        prefs.edit().putString("cfg", """{"appName":"X","epg":false,"servers":[{"name":"S","dns":["http://a"]}]}""").apply()
        prefs.applyCfg()
        AppState.cfg.run { assertEquals(listOf("X", false, listOf("http://a"), true, 1, null), listOf(appName, epg, servers[0].dns, parental, defaultSort, color)) }
    }

    @Test fun dnsModeAndFailover() = runBlocking {
        AppState.server = null; AppDns.remote = listOf("a", "b", "c")
        AppDns.setMode(2)
        assertEquals("b", AppDns.tryHosts { it })
        AppDns.setMode(0)
        val tried = mutableListOf<String>()
        assertEquals("b", AppDns.tryHosts { tried += it; if (it == "a") throw IOException() else it })
        assertThrows(AuthException::class.java) { runBlocking { AppDns.tryHosts { tried += it; throw AuthException(it) } } }
        assertEquals(listOf("a", "b", "a"), tried)
    }

    @Test fun parentalAutoLockAndCfgGate() {
        val p = Parental(prefs)
        p.autoLockAdult(listOf("Filmes", "Adult XXX", "Sexy Hits"))
        assertEquals(setOf("Adult XXX", "Sexy Hits"), p.locked)
        p.savePin("1")
        assertTrue(p.isHiddenGroup("Adult XXX"))
        AppState.cfg = AppCfg(parental = false)
        assertFalse(p.isHiddenGroup("Adult XXX"))
    }

    @Test fun cacheRoundTrip() = runBlocking {
        assertEquals(listOf<Channel>(), loadCache(ctx))
        val l = listOf(Channel("A", null, "G", "u", 2, "7", "k", 5, "8"))
        saveCache(ctx, l)
        assertEquals(l, loadCache(ctx))
    }
}
