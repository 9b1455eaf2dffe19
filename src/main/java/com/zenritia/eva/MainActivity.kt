package com.zenritia.eva

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.zenritia.eva.data.Profile
import com.zenritia.eva.data.Session
import com.zenritia.eva.location.LocationWorker
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.notify.CallLogSync
import com.zenritia.eva.notify.Where
import com.zenritia.eva.push.NylaPush
import com.zenritia.eva.ui.HomeScreen
import com.zenritia.eva.ui.IntroScreen
import com.zenritia.eva.ui.NylaTheme
import com.zenritia.eva.ui.OpenThread
import com.zenritia.eva.ui.PermissionsScreen
import com.zenritia.eva.ui.SetupScreen
import com.zenritia.eva.ui.SignUpScreen
import com.zenritia.eva.ui.Tab
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var session: Session
    private var token by mutableStateOf<String?>(null)
    var profile by mutableStateOf<Profile?>(null)
        private set
    private var introSeen by mutableStateOf(false)
    private var setupDone by mutableStateOf(false)
    private var permissionsVersion by mutableStateOf(0)
    private var replayIntro by mutableStateOf(false)
    private var startTab by mutableStateOf(Tab.Home)

    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = Session(this)
        token = session.token
        profile = session.profile
        introSeen = session.introSeen
        setupDone = session.setupDone
        permissionsVersion = session.permissionsVersion
        readTab(intent)
        // This runs after the token is loaded from the session, because an answer is only sent
        // while signed in.
        readAnswer(intent)

        NylaPush.ensureChannel(this)
        if (token != null) {
            askNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
        if (token != null) LocationWorker.schedule(this)

        // The server ended the session: drop back to sign-in.
        Api.onSignedOut = {
            runOnUiThread { signOut() }
        }

        setContent {
            NylaTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val toks = token
                    val prof = profile
                    // The screens are gated in order: intro, sign-up, setup, permissions, home.
                    // Each gate is saved to the session before the state changes, so a restart
                    // resumes at the same step.
                    if (!introSeen || replayIntro) {
                        IntroScreen {
                            session.introSeen = true
                            introSeen = true
                            replayIntro = false
                        }
                    } else if (toks == null || prof == null) {
                        SignUpScreen { tok, prof2 ->
                            session.token = tok
                            saveProfile(prof2)
                            token = tok
                            NylaPush.register(tok)
                        }
                    } else if (prof.agentNumber == null || !setupDone) {
                        SetupScreen(toks, prof, ::saveProfile) {
                            session.setupDone = true
                            setupDone = true
                        }
                    } else if (permissionsVersion < 3) {
                        PermissionsScreen(toks, prof, ::saveProfile) {
                            session.permissionsVersion = 3
                            permissionsVersion = 3
                        }
                    } else {
                        HomeScreen(toks, prof, startTab, ::saveProfile, { replayIntro = true }, ::signOut)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Nothing is refreshed or shared until there is both a token and a profile.
        val toks = token ?: return
        if (profile == null) return
        NylaPush.register(toks)
        lifecycleScope.launch {
            val fresh = Api.me(toks)
            if (fresh is ApiResult.Ok) saveProfile(fresh.value)
        }
        lifecycleScope.launch { Where.share(this@MainActivity, toks) }
        CallLogSync.sync(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readTab(intent)
        readAnswer(intent)
    }

    /** Answers the question a notification action carried, then reports the outcome. */
    private fun readAnswer(intent: Intent?) {
        // An id of 0 means the intent carries no answer, so answer ids must be nonzero.
        val id = intent?.getIntExtra(EXTRA_ANSWER, 0) ?: 0
        val toks = token
        if (id == 0 || toks == null) return
        // Removing the extra means reading the same intent again, as onCreate does with a
        // recreated activity, does not send the answer twice.
        intent?.removeExtra(EXTRA_ANSWER)
        // If there is no "notification" extra, this cancels notification id 0.
        NotificationManagerCompat.from(this).cancel(intent?.getIntExtra("notification", 0) ?: 0)
        lifecycleScope.launch {
            Where.share(this@MainActivity, toks, true)
            val reply = Api.answer(toks, true, id)
            val words = if (reply is ApiResult.Ok) "Sending it now" else "That question already closed"
            Toast.makeText(this@MainActivity, words, Toast.LENGTH_SHORT).show()
        }
    }

    /** Picks the start tab, or the Text thread, that the intent asks for. */
    private fun readTab(intent: Intent?) {
        intent?.getStringExtra(EXTRA_TAB)?.let { name ->
            Tab.entries.find { it.name == name }?.let { startTab = it }
        }
        intent?.getStringExtra(EXTRA_THREAD)?.let {
            OpenThread.key = it
            startTab = Tab.Text
            // Only the thread extra is removed, so the same intent does not reopen the thread. The
            // tab extra stays.
            intent.removeExtra(EXTRA_THREAD)
        }
    }

    private fun saveProfile(prof: Profile) {
        session.profile = prof
        profile = prof
    }

    private fun signOut() {
        // This runs while the token is still set; everything below clears it.
        token?.let { NylaPush.forget(it) }
        session.signOut()
        token = null
        profile = null
        // introSeen is kept, so signing in again skips the intro.
        setupDone = false
        permissionsVersion = 0
    }

    companion object {
        const val EXTRA_ANSWER = "answer"
        const val EXTRA_TAB = "tab"
        const val EXTRA_THREAD = "thread"
    }
}
