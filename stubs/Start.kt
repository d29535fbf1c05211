// The start: Robolectric plays the device, and this class does the host's part (pom.xml's exec@start points the
// app's API setting at the pairing server stand-in). It installs the keystore stand-in and launches the app as
// Android does (ThinFlowHubApplication, then MainActivity). It keeps the main looper running, opens each activity
// that the showing one starts, prints the screen's visible texts and saves a PNG of it in target/screens whenever
// it changes. Commands on standard input: tap <view id name>, back, print <json>.
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.landano.thinflowhub.MainActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * One controller drives one activity at a time: a newly started activity replaces the showing one,
 * which is stopped (and destroyed if finishing) but never resumed again, so back only finishes the
 * current screen and stays on it, rather than returning to the previous activity as Android does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        AndroidKeyStoreStub.install()

        val commands = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(commands::put)
            commands.put("exit")
        }
        var controller: ActivityController<out Activity> = Robolectric.buildActivity(MainActivity::class.java).setup()
        var shown = ""
        var pageGot: String? = null
        var shots = 0
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val activity = controller.get()
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                if (activity.isFinishing) controller.pause().stop().destroy() else controller.pause().stop()
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                controller = Robolectric.buildActivity(type, next).setup()
                continue
            }
            val views = views(activity.window.decorView).filter { it.isShown }.toList()
            val webView = views.filterIsInstance<WebView>().firstOrNull()
            val texts = views.mapNotNull {
                when (it) {
                    is TextView -> it.text.toString().takeIf(String::isNotBlank)
                    is WebView -> "[webview ${shadowOf(it).lastLoadedUrl}]"
                    else -> null
                }
            }
            val screen = "== ${activity.javaClass.simpleName}: ${texts.joinToString(" | ")}"
            if (screen != shown) {
                shown = screen
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val png = File("target/screens/${++shots}-${activity.javaClass.simpleName}.png")
                png.parentFile.mkdirs()
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("$screen\n   (picture: $png)")
            }
            val js = webView?.let { shadowOf(it).lastEvaluatedJavascript }
            if (js != pageGot) {
                pageGot = js
                if (js != null) println("page got: $js")
            }

            val command = commands.poll(100, TimeUnit.MILLISECONDS)?.trim() ?: continue
            val word = command.substringBefore(' ')
            val rest = command.substringAfter(' ', "")
            when (word) {
                "exit" -> break
                "tap" -> activity.findViewById<View>(activity.resources.getIdentifier(rest, "id", activity.packageName))
                    ?.performClick() ?: println("no view $rest on this screen")
                "back" -> @Suppress("DEPRECATION") activity.onBackPressed()
                "print" -> (webView?.let { shadowOf(it).getJavascriptInterface("AndroidPrinter") }
                    as MainActivity.ThinFlowPrinterInterface?)?.printTicket(rest) ?: println("no AndroidPrinter on this screen")
                else -> println("commands: tap <view id name>, back, print <json>")
            }
        }
    }

    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }
}
