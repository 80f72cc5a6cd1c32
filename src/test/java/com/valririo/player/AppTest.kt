package com.valririo.player

import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    val prefs = ctx.getSharedPreferences("iptv", 0)
    val port = ServerSocket(0).use { it.localPort }
    val panel = ProcessBuilder("python3", "stubs/panel.py", "$port").redirectError(ProcessBuilder.Redirect.DISCARD).start()
    lateinit var app: ActivityScenario<MainActivity>

    @Before fun setUp() {
        for (i in 0..100) if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) Thread.sleep(50) else break
        prefs.edit().putString("cfg_url", "http://127.0.0.1:$port/painel/config.php").apply()
        AppState.cfg = AppCfg(); AppState.server = null
    }
    @After fun tearDown() { app.close(); panel.destroy() }

    fun wait(t: String) = rule.waitUntil(10000) { rule.onAllNodesWithText(t, true).fetchSemanticsNodes().isNotEmpty() }
    fun click(t: String) { wait(t); rule.onNodeWithText(t, true).performClick() }
    fun start() { app = ActivityScenario.launch(MainActivity::class.java); click("OK"); click("Servidor Local") }
    fun login(p: String = "1234") {
        start()
        rule.onNodeWithText("Usuário").performTextInput("ana")
        rule.onNodeWithText("Senha").performTextInput(p)
        click("Entrar")
    }
    fun gone(t: String) = rule.onNodeWithText(t, true).assertDoesNotExist()
    fun video(): VideoView {
        rule.waitForIdle()
        var v: VideoView? = null
        fun find(x: View) { if (x is VideoView) v = x else if (x is ViewGroup) for (i in 0 until x.childCount) find(x.getChildAt(i)) }
        app.onActivity { find(it.window.decorView) }
        return v!!
    }

    @Test fun startShowsPanelConfigAndMessageOnce() {
        start()
        wait("Painel Teste")
        assertEquals("Bem-vindo ao painel!".hashCode(), prefs.getInt("msg_seen", 0))
        app.close()
        app = ActivityScenario.launch(MainActivity::class.java)
        wait("Teste grátis")
        gone("Bem-vindo ao painel!")
    }

    @Test fun maintenanceFromCachedConfigWhenPanelUnreachable() {
        prefs.edit().putString("cfg", """{"maintOn":true,"maintText":"Em manutenção"}""").putString("cfg_url", "http://127.0.0.1:1/").apply()
        app = ActivityScenario.launch(MainActivity::class.java)
        wait("Em manutenção")
        assertThrows(IOException::class.java) { runBlocking { fetchConfig(prefs, true) } }
        assertTrue(AppState.cfg.maintOn)
    }

    @Test fun loginRefusedThenFillsCatalogueAndCache() {
        login("errada")
        wait("Usuário ou senha inválidos")
        rule.onNodeWithText("Senha").performTextClearance()
        rule.onNodeWithText("Senha").performTextInput("1234")
        click("Entrar")
        click("Filmes")
        wait("Fuga")
        assertEquals(6, runBlocking { loadCache(ctx) }.size)
        app.close(); panel.destroy()
        app = ActivityScenario.launch(MainActivity::class.java)
        wait("Sem conexão")
        click("Séries")
        wait("A Casa")
    }

    @Test fun catalogueFiltersAndOpensEpisodes() {
        login()
        click("Ao vivo")
        wait("Noite Quente")
        click("Notícias")
        gone("Noite Quente")
        rule.onNodeWithText("Buscar").performTextInput("econ")
        gone("Jornal")
        wait("Economia HD [HD]")
        rule.onNodeWithText("Buscar").performTextClearance()
        click("Séries")
        click("A Casa")
        wait("A Casa T2E1")
    }

    @Test fun playerSavesProgressAndContinueResumes() {
        login()
        click("Filmes")
        click("Fuga")
        assertTrue(shadowOf(video()).videoURIString.endsWith("/movie/ana/1234/22.mkv"))
        video().seekTo(5000)
        click("Voltar")
        click("Início")
        click("Continuar")
        click("Fuga")
        assertEquals(5000, video().currentPosition)
    }

    @Test fun accountClosesAndLogsOut() {
        login()
        click("Conta")
        click("Fechar")
        click("Conta")
        wait("Conta de teste")
        click("Sair")
        wait("Entrar")
        assertNull(prefs.getString("user", null))
    }

    @Test fun parentalHidesLockedGroupUntilPin() {
        login()
        click("Conta")
        rule.onNodeWithText("PIN").performTextInput("4321")
        click("Salvar PIN")
        click("Fechar")
        click("Ao vivo")
        wait("Jornal")
        gone("Noite Quente")
        rule.onNodeWithText("Notícias").performTouchInput { longClick() }
        gone("Jornal")
        rule.onNodeWithText("PIN para desbloquear").performTextInput("4321")
        wait("Noite Quente")
    }
}
