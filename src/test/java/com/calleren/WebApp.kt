package com.calleren

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.calleren.activities.MainActivity
import com.calleren.jswrapper.JSInterface
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow

/** Keeps every script the bridge evaluates (the shadow WebView keeps only the last) and prints it. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
        println("WebView <- $script")
    }

    companion object {
        val scripts = ArrayList<String>()
    }
}

/** Plays the web app: calls androidCallback as its JavaScript would and reads its window events. */
object WebApp {
    private val event = Regex("""^window\.Capacitor\.triggerEvent\("([^"]*)", "window"(?:, (.*))?\)$""", RegexOption.DOT_MATCHES_ALL)

    /** The controller of the last launch, for configuration changes and new intents. */
    lateinit var controller: ActivityController<MainActivity>

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        RecordingWebView.scripts.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller.get()
    }

    /** Launches MainActivity, makes the web app's ready call and forgets the events it sent. */
    fun ready(): MainActivity {
        val activity = launch()
        callback(activity).passDataToWebApp("{\"type\":\"point\"}")
        events()
        RecordingWebView.scripts.clear()
        return activity
    }

    fun callback(activity: MainActivity): JSInterface =
        Shadow.extract<ShadowWebView>(activity.bridge.webView).getJavascriptInterface("androidCallback") as JSInterface

    /** Window events sent so far, in order, as (name, data) pairs. */
    fun events(): List<Pair<String, String?>> {
        shadowOf(Looper.getMainLooper()).idle()
        return RecordingWebView.scripts.mapNotNull { event.find(it) }.map { it.groupValues[1] to it.groups[2]?.value }
    }

    fun names(): List<String> = events().map { it.first }

    fun last(name: String): String? = events().lastOrNull { it.first == name }?.second
}
