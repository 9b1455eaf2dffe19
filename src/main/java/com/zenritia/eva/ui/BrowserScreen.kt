package com.zenritia.eva.ui

import android.annotation.SuppressLint
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zenritia.eva.data.Profile
import com.zenritia.eva.net.AicBuild
import com.zenritia.eva.net.Api
import com.zenritia.eva.net.ApiResult
import com.zenritia.eva.net.BrowserStatus
import com.zenritia.eva.net.Feed
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Her browser: its state and tabs, the feed of what she did, a question for the session, Stop, and Watch live. */
@Composable
fun BrowserScreen(token: String, profile: Profile, onFullScreen: (Boolean) -> Unit, onLogins: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val me = profile.assistantName
    var status by remember { mutableStateOf<BrowserStatus?>(null) }
    var feed by remember { mutableStateOf<Feed?>(null) }
    var ask by remember { mutableStateOf("") }
    var live by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(token) {
        while (true) {
            (Api.browserStatus(token) as? ApiResult.Ok)?.let { status = it.value }
            (Api.feed(token) as? ApiResult.Ok)?.let { feed = it.value }
            delay(3_000)
        }
    }
    fun toast(r: ApiResult<*>) { if (r is ApiResult.Err) Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show() }

    live?.let { url ->
        BackHandler { live = null }
        LiveView(url, onHandBack = { scope.launch { toast(Api.browserDone(token)) }; live = null }, onClose = { live = null }, onFullScreen)
        return
    }
    val watch = {
        scope.launch {
            when (val r = Api.browserViewLink(token)) {
                is ApiResult.Ok -> live = r.value
                is ApiResult.Err -> toast(r)
            }
        }
        Unit
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val s = status
        Text("$me's browser", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(top = 12.dp))
        Text(s?.state ?: "Loading", color = muted)
        if (s?.waitingSignIn == true) Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(mint).padding(12.dp)) {
            Text("$me is waiting for you to sign in.", color = ink)
            Row {
                TextButton(onClick = watch) { Text("Watch live") }
                TextButton(onClick = onLogins) { Text("Saved logins") }
            }
        }
        s?.tabs?.forEach { t ->
            Column {
                Text(t.title.ifBlank { t.url }, color = ink, maxLines = 1)
                Text(listOfNotNull(t.url, t.status.ifBlank { null }, t.task).joinToString(" · "), color = muted,
                    style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
        HorizontalDivider(color = line)
        val pager = rememberEvaFeedPanelPagerState()
        HorizontalPager(pager, Modifier.weight(1f)) { page ->
            val f = feed
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                when {
                    f == null -> item { Text("Loading", color = muted) }
                    page == 0 -> {
                        item { SectionLabel("Now") }
                        item { Text(f.current?.let { "${it.task} · ${it.ago}" } ?: "Nothing running", color = ink) }
                        f.current?.activity?.takeIf { it.isNotBlank() }?.let { a -> item { Text(a, color = muted) } }
                        items(f.activity) { Text("${it.text} · ${it.ago}", color = muted, style = MaterialTheme.typography.bodySmall) }
                    }
                    page == 1 -> {
                        item { SectionLabel("Done") }
                        items(f.done) {
                            Column {
                                Text(it.task, color = ink)
                                Text(listOf(it.result, it.status, it.ago).filter { x -> x.isNotBlank() }.joinToString(" · "),
                                    color = muted, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                    else -> {
                        item { SectionLabel("Decisions") }
                        items(f.decisions) { Text("${it.kind}: ${it.text} · ${it.ago}", color = ink) }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(ask, { ask = it }, Modifier.weight(1f), placeholder = { Text("Ask the session") })
            TextButton(onClick = {
                val q = ask.trim()
                if (q.isNotEmpty()) { ask = ""; scope.launch { toast(Api.browserAsk(token, q)) } }
            }) { Text("Ask") }
        }
        Row(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = watch) { Text("Watch live") }
            OutlinedButton(onClick = { scope.launch { toast(Api.browserClose(token)) } }) { Text("Stop") }
        }
    }
}

/** The live view of her browser; the page talks back through the `Eva` JavaScript interface. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun LiveView(url: String, onHandBack: () -> Unit, onClose: () -> Unit, onFullScreen: (Boolean) -> Unit) {
    val mobileMode = remember { mutableStateOf(false) }
    LaunchedEffect(mobileMode.value) { onFullScreen(!mobileMode.value) }
    DisposableEffect(Unit) { liveViewOnDispose(onFullScreen) }
    AndroidView(
        factory = {
            WebView(it).apply {
                settings.javaScriptEnabled = true
                addJavascriptInterface(LiveViewBridge(onHandBack, onClose, liveViewModeHandler(mobileMode)), "Eva")
                loadUrl(url)
            }
        },
        modifier = Modifier.fillMaxSize(),
        onRelease = liveViewWebViewDestroy(),
    )
}

/** Her AIC builds: a share switch each, and a new link for a shared one. */
@Composable
fun BuildsScreen(token: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val builds = remember { mutableStateOf(emptyList<AicBuild>()) }
    LaunchedEffect(token) { (Api.aicBuilds(token) as? ApiResult.Ok)?.let { builds.value = it.value } }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("Your AIC builds", style = MaterialTheme.typography.headlineSmall) }
        if (builds.value.isEmpty()) item { Text("No builds yet.", color = muted) }
        items(builds.value, key = { it.id }) { b ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(soft).padding(12.dp)) {
                Text(b.title, color = ink, style = MaterialTheme.typography.titleMedium)
                Text("${b.status} · ${"$%.2f".format(b.priceUsd)}", color = muted, style = MaterialTheme.typography.bodySmall)
                if (b.link.isNotBlank()) Text(b.link, color = accent, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Shared", Modifier.weight(1f), color = ink)
                    Switch(b.shared, { on -> scope.launch { aicBuildShareSet(token, b, on, context, builds) } })
                }
                if (b.shared) TextButton(onClick = { scope.launch { aicBuildLinkRenew(token, b, context, builds) } }) { Text("New link") }
            }
        }
        item { Box(Modifier.height(24.dp)) }
    }
}
