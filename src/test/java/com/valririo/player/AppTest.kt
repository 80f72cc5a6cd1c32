/*
 * Runs Robolectric UI tests of the whole app against a local panel stub, started as a Python
 * process for each test instance, whose first output line gives its port. The init block points
 * cfg_url at the stub and resets AppState before the activity rule launches, and the stub is
 * destroyed after each test. The helpers wait up to 20 s for text, click in order, replace field
 * text and find the VideoView in the window tree. The last test checks the M3U, quality and DNS
 * rules directly.
 */
package com.valririo.player

import android.view.*
import android.widget.VideoView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class AppTest {
    val prefs get() = getApplicationContext<android.content.Context>().getSharedPreferences("iptv", 0)
    /**
     * Stub errors are discarded; readLine blocks until the stub prints its first line.
     */
    val panel = ProcessBuilder("python3", "stubs/panel.py", "0").redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val port = panel.inputStream.bufferedReader().readLine()

    init {
        prefs.edit().putString("cfg_url", "http://127.0.0.1:$port/painel/config.php").apply()
        AppState.cfg = AppCfg(); AppState.server = null
    }
    @After fun stop() = panel.destroy()
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    fun restart() = rule.activityRule.scenario.recreate()
    fun wait(t: String) = rule.waitUntil(20000) { rule.onAllNodesWithText(t, true).fetchSemanticsNodes().isNotEmpty() }
    fun gone(t: String) = rule.onNodeWithText(t, true).assertDoesNotExist()
    fun click(vararg t: String) = t.forEach { wait(it); rule.onNodeWithText(it, true).performClick() }
    fun type(field: String, t: String) = rule.onNodeWithText(field).performTextReplacement(t)
    /**
     * OK dismisses the start-up message and Local picks the stub's server before the login form
     * appears.
     */
    fun login(p: String = "1234") { click("OK", "Local"); type("Usuário", "ana"); type("Senha", p); click("Entrar") }
    fun video(): VideoView {
        rule.waitForIdle()
        // Depth-first search of the view tree for the first VideoView.
        fun find(x: View): VideoView? = x as? VideoView ?: (x as? ViewGroup)?.run { (0 until childCount).firstNotNullOfOrNull { find(getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!
    }

    @Test fun configNameMessageOnceAndCachedMaintenance() {
        click("OK", "Local"); wait("Painel Teste")
        assertEquals("Bem-vindo!".hashCode(), prefs.getInt("msg_seen", 0))
        restart(); wait("Teste grátis"); gone("Bem-vindo!")
        // An unreachable cfg_url leaves only the stored settings, which the test expects to still
        // show the maintenance text.
        prefs.edit().putString("cfg", """{"maintOn":true,"maintText":"Em manutenção"}""").putString("cfg_url", "http://127.0.0.1:1/").apply()
        restart(); wait("Em manutenção")
    }

    @Test fun loginRefusedThenFillsCatalogueAndCacheShownOnRestart() {
        login("errada"); wait("Acesso negado")
        type("Senha", "1234"); click("Entrar", "Filmes"); wait("Fuga")
        // With the stub stopped, the restart shows "Sem conexão" while the cached series stay
        // browsable.
        panel.destroy(); restart(); wait("Sem conexão"); click("Séries"); wait("A Casa")
    }

    @Test fun catalogueFiltersByGroupAndSearchAndOpensEpisodes() {
        login(); click("Ao vivo", "Notícias"); gone("Noite Quente")
        type("Buscar", "econ"); gone("Jornal"); wait("Economia HD [HD]")
        type("Buscar", ""); click("Séries", "A Casa"); wait("A Casa 2x1")
    }

    @Test fun playerSavesProgressAndContinueResumes() {
        login(); click("Filmes", "Fuga"); video().seekTo(5000)
        click("Voltar", "Início", "Continuar", "Fuga")
        // The Continuar entry is expected to resume at the saved 5000 ms.
        assertEquals(5000, video().currentPosition)
    }

    @Test fun accountClosesAndLogsOut() {
        login(); click("Conta", "Fechar", "Conta"); wait("Conta de teste")
        click("Sair"); wait("Entrar")
        assertNull(prefs.getString("user", null))
    }

    @Test fun parentalHidesLockedGroupsUntilPin() {
        login(); click("Conta"); type("PIN", "4321"); click("Salvar PIN", "Fechar", "Ao vivo"); wait("Jornal"); gone("Noite Quente")
        // A long press on a group once a PIN exists locks it and hides its channels.
        rule.onNodeWithText("Notícias").performTouchInput { longClick() }; gone("Jornal")
        click("Início", "Conta"); type("PIN", "4321"); click("Fechar", "Ao vivo"); wait("Noite Quente")
        AppState.cfg = AppCfg(parental = false)
        assertFalse(Parental(prefs).isHiddenGroup("Adult XXX"))
    }

    @Test fun rulesM3uQualityAndDnsFailover() = runBlocking {
        val l = parseM3u("#EXTINF:-1 tvg-logo=\"L\" group-title=\"G\",A, B\n/live/1\n#EXTINF:-1,F\n/movie/2\n#EXTINF:-1,E\n/series/3")
        // The first name is " B" because only the text after the last comma is kept, and entries
        // without attributes get a null group.
        assertEquals(listOf(0, 1, 2, " B", "L", "G", null), l.map { it.kind } + l[0].run { listOf(name, logo, group) } + l[1].group)
        assertEquals(listOf("4K", "FHD", "SD", null), listOf("UHD", "1080p", "X SD", "HDTV").map(::detectQuality))
        // Mode 2 limits the tries to b; mode 0 tries a, fails, then b; an AuthException stops at
        // the first host, so the tried list is b, a, b, a.
        AppDns.remote = listOf("a", "b", "c"); AppDns.setMode(2)
        val tried = mutableListOf<String>()
        val f: suspend (String) -> String = { tried += it; if (it == "a") throw IOException() else it }
        assertEquals("b", AppDns.tryHosts(f))
        AppDns.setMode(0)
        assertEquals("b", AppDns.tryHosts(f))
        assertThrows(AuthException::class.java) { runBlocking { AppDns.tryHosts { tried += it; throw AuthException(it) } } }
        assertEquals(listOf("b", "a", "b", "a"), tried)
    }
}
