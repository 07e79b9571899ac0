package com.elvazo.stock.host

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elvazo.stock.app.ElvazoApplication
import com.elvazo.stock.app.MainActivity
import com.elvazo.stock.stub.AndroidKeyStoreStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.system.exitProcess

/**
 * The app's start on this machine, where Robolectric plays the phone: a host, not a test.
 * It does Android's part and no more: ElvazoApplication starts as Android starts it, then
 * MainActivity is launched; the screen is printed as text (the Compose semantics tree) after each
 * step, and commands are read from standard input, one a line (see README). It runs through
 * JUnit's runner only because that is how Robolectric boots its Android.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<ElvazoApplication>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Test
    fun run() {
        System.getProperty("server")?.takeIf { it.isNotBlank() }?.let { app.container.session.server = it }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        settle()
        printScreen()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            val (cmd, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            if (cmd == "quit") break
            val shown = runCatching { step(cmd, rest) }.onFailure { println("! ${it.message ?: it}") }.getOrDefault(true)
            settle()
            if (shown) printScreen()
        }
        scenario.close()
    }

    /** Runs one command; false when it prints something else than the screen. */
    private fun step(cmd: String, arg: String): Boolean {
        when (cmd) {
            "tap" -> (find(hasClickAction() and (hasText(arg) or hasContentDescription(arg)))
                ?: find(hasText(arg) or hasContentDescription(arg))
                ?: find(hasText(arg, substring = true, ignoreCase = true))
                ?: error("nothing shows \"$arg\"")).let { n ->
                    // Into view first, as a finger reaches it: lists, plain scrolling screens and sideways rows alike.
                    compose.onNode(matcherOf(n)).apply { runCatching { performScrollTo(); settle() } }.performClick()
                }
            "type" -> {
                val words = arg.split(" ")
                // The label is the longest run of leading words that names a text field.
                val (label, text) = (words.size - 1 downTo 1).asSequence()
                    .map { words.take(it).joinToString(" ") to words.drop(it).joinToString(" ") }
                    .firstOrNull { (l, _) -> find(field(l)) != null }
                    ?: error("no field labelled ${words.first()}")
                compose.onAllNodes(field(label)).onFirst().performTextReplacement(text)
            }
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "wait" -> repeat(10) { settle(); Thread.sleep(300) }
            "pick" -> answer(Intent.ACTION_OPEN_DOCUMENT, MediaStore.ACTION_PICK_IMAGES, Intent.ACTION_GET_CONTENT) {
                Intent().setData(Uri.fromFile(File(arg).absoluteFile))
            }
            "photo" -> answer(MediaStore.ACTION_IMAGE_CAPTURE) { started ->
                val out = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java) ?: error("no camera open")
                File(app.filesDir, "photos/${out.lastPathSegment}").also { it.parentFile?.mkdirs() }.writeBytes(File(arg).readBytes())
                Intent()
            }
            "save" -> answer(Intent.ACTION_CREATE_DOCUMENT) { Intent().setData(Uri.fromFile(File(arg).absoluteFile)) }
            "notifications" -> {
                val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                shadowOf(nm).allNotifications.forEach {
                    println("notification: ${it.extras.getCharSequence("android.title")} — ${it.extras.getCharSequence("android.text")}")
                }
                return false
            }
            "shot" -> {
                scenario.onActivity { a ->
                    val v = a.window.decorView
                    val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                    v.draw(Canvas(bmp))
                    File(arg).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("wrote $arg")
                return false
            }
            else -> error("commands: tap TEXT, type LABEL TEXT, back, wait, pick PATH, photo PATH, save PATH, notifications, shot PATH.png, quit")
        }
        return true
    }

    /** What the app asked of other activities and is not answered yet, oldest first. */
    private val asked = ArrayList<Intent>()

    /** Answers the latest open request of one of these kinds (picker, camera or save dialog); the others stay open. */
    private fun answer(vararg kinds: String, data: (Intent) -> Intent) = scenario.onActivity { activity ->
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.forEach { asked += it.intent }
        val started = asked.lastOrNull { it.action in kinds } ?: error("nothing is asking")
        asked.remove(started)
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data(started))
    }

    private fun nodes(m: androidx.compose.ui.test.SemanticsMatcher): List<SemanticsNode> =
        compose.onAllNodes(m).fetchSemanticsNodes()

    private fun field(label: String) = hasSetTextAction() and hasText(label, substring = true, ignoreCase = true)

    /** The first node that matches, preferring one on top; the lists are scrolled to it when it is off the screen. */
    private fun find(m: androidx.compose.ui.test.SemanticsMatcher): SemanticsNode? =
        nodes(m).onTopFirst() ?: nodes(hasScrollToNodeAction()).firstNotNullOfOrNull { list ->
            runCatching { compose.onNode(matcherOf(list)).performScrollToNode(m); settle() }
            nodes(m).onTopFirst()
        }

    private fun List<SemanticsNode>.onTopFirst() = firstOrNull(::onTop) ?: firstOrNull()

    /** Whether no clickable node drawn after [n], outside its own branch, lies over its centre (as a dialog's dim layer does). */
    private fun onTop(n: SemanticsNode): Boolean {
        val all = nodes(androidx.compose.ui.test.SemanticsMatcher("any") { true })
        fun SemanticsNode.within(o: SemanticsNode) = generateSequence(this) { it.parent }.any { it.id == o.id }
        return all.drop(all.indexOfFirst { it.id == n.id } + 1).none {
            SemanticsActions.OnClick in it.config && !it.within(n) && !n.within(it) && n.boundsInRoot.center in it.boundsInRoot
        }
    }

    private fun matcherOf(n: SemanticsNode) =
        androidx.compose.ui.test.SemanticsMatcher("node ${n.id}") { it.id == n.id }

    /** Lets the main looper, the app's coroutines and background work run until nothing is left. */
    private fun settle() {
        repeat(3) {
            ShadowLooper.idleMainLooper()
            runCatching { compose.waitForIdle() }
            Thread.sleep(100)
        }
    }

    private fun printScreen() {
        println("---- screen ----")
        nodes(isRoot()).forEach { print(it, 0) }
    }

    private fun print(n: SemanticsNode, depth: Int) {
        val c = n.config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.Role)?.toString(),
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.let { "\"$it\"" },
            c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
            c.getOrNull(SemanticsProperties.ToggleableState)?.toString(),
            c.getOrNull(SemanticsProperties.Selected)?.let { if (it) "selected" else null },
            if (c.contains(SemanticsProperties.Disabled)) "disabled" else null,
            c.getOrNull(SemanticsProperties.Error)?.let { "error: $it" },
        )
        if (parts.isNotEmpty()) println("  ".repeat(depth) + parts.joinToString(" "))
        n.children.forEach { print(it, if (parts.isEmpty()) depth else depth + 1) }
    }
}

/** Starts the host: `mvn -q exec:exec@app -Dserver=http://127.0.0.1:PORT` after a build (see README). */
fun main() {
    AndroidKeyStoreStandIn.install()
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
