package com.zero.legalcast

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.test.core.app.ApplicationProvider
import com.zero.legalcast.streaming.RemoteControlAccessibilityService
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app under Robolectric as Android would, for a person at the terminal (see README):
 * starts the component named by -Dzero.start (security.LockActivity unless set), follows the
 * activities and services that the app starts, and reads commands from the file named by
 * -Dzero.input (/dev/tty for a person at the terminal; none by default): `type <label>=<text>`,
 * `tap <text>`, `wait <seconds>`, `home` (the Home key), `launch` (the app's icon again), `quit`.
 * After each command it prints the texts of the screen in front. Android's own permission and
 * screen-capture prompts are answered with consent, and in its accessibility settings the app's
 * service is switched on; the gestures that the service performs are printed.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    private companion object {
        const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val activities = ArrayDeque<ActivityController<out Activity>>()
    private val stopped = mutableSetOf<ActivityController<out Activity>>()
    // Left with the Home key: the screen in front stays stopped until the app's icon brings it back.
    private var away = false
    private var accessibility: RemoteControlAccessibilityService? = null
    private var gestures = 0

    @Test
    fun run() {
        TestDevice.useAndroidHttp()
        System.getProperty("zero.device", "").takeIf { it.isNotBlank() }?.let { id ->
            application.getSharedPreferences("cast_runtime", Context.MODE_PRIVATE).edit().putString("device_id", id).commit()
        }
        val start = Class.forName("com.zero.legalcast." + System.getProperty("zero.start", "").ifBlank { "security.LockActivity" })
        if (Service::class.java.isAssignableFrom(start)) {
            application.startService(Intent(application, start))
        } else {
            application.startActivity(Intent(application, start).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        follow()
        val input = File(System.getProperty("zero.input", "").ifBlank { return }).bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            println("> $line")
            runCatching {
                when {
                    line == "quit" -> return
                    line == "home" -> away = activities.lastOrNull()?.pause()?.stop()?.also { stopped += it } != null
                    // As a tap on the app's icon: after Home, the app comes back as it was left.
                    line == "launch" && away -> away = false
                    line == "launch" -> application.startActivity(application.packageManager.getLaunchIntentForPackage(application.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    line.startsWith("type ") -> {
                        val (label, text) = line.removePrefix("type ").split("=", limit = 2)
                        val field = compose.onAllNodes(inView(hasText(label) and hasSetTextAction()))[0]
                        field.performTextClearance()
                        field.performTextInput(text)
                    }
                    line.startsWith("tap ") -> line.removePrefix("tap ").let { text ->
                        val target = (hasText(text) or hasContentDescription(text)) and hasClickAction()
                        if (compose.onAllNodes(inView(target)).fetchSemanticsNodes().isNotEmpty()) {
                            compose.onAllNodes(target)[0].performClick()
                        } else {
                            // A label beside its switch: the switch on the same row; else a finger on the
                            // element's centre, as on the live image.
                            val element = compose.onAllNodes(inView(hasText(text) or hasContentDescription(text)))[0]
                            val bounds = element.fetchSemanticsNode().boundsInRoot
                            val switches = compose.onAllNodes(isToggleable())
                            val beside = switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in bounds.top..bounds.bottom }
                            if (beside >= 0) switches[beside].performClick() else element.performTouchInput { click() }
                        }
                    }
                    line.startsWith("wait ") -> repeat((line.removePrefix("wait ").toDouble() * 10).toInt()) {
                        Thread.sleep(100)
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                        // The app's delays in Compose effects run on Compose's clock.
                        compose.mainClock.advanceTimeBy(100)
                        settle()
                    }
                    else -> println("Commands: type <label>=<text>, tap <text>, wait <seconds>, home, launch, quit")
                }
            }.onFailure { println("Could not do that: ${it.message?.lineSequence()?.first()}") }
            follow()
        }
    }

    // Scrolled to first where the screen scrolls, as a person would.
    private fun inView(matcher: SemanticsMatcher): SemanticsMatcher {
        runCatching { compose.onAllNodes(hasScrollAction())[0].performScrollToNode(matcher) }
        return matcher
    }

    // As on Android, the screen in front stops only once the new one is up.
    private fun open(intent: Intent) {
        val front = activities.lastOrNull()?.takeIf { it !in stopped }?.pause()
        away = false
        val activity = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        activities += Robolectric.buildActivity(activity, intent).setup()
        front?.stop()?.also { stopped += it }
    }

    /**
     * Starts what the app asked Android to start and drops finished activities, then prints the
     * screen in front.
     */
    private fun follow() {
        settle()
        val front = activities.lastOrNull() ?: return println("--- no screen ---")
        if (away) return println("--- Android's home screen ---")
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher("shown") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { "[$it]" }) +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { "[switch $it]" }) +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.Selected)?.takeIf { it }?.let { "[selected]" }) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        }
        println("--- ${front.get().javaClass.simpleName} ---")
        texts.forEach(::println)
    }

    private fun settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            activities.removeAll { controller ->
                controller.get().isFinishing.also { finishing -> if (finishing) controller.pause().stop().destroy() }
            }
            val front = activities.lastOrNull()
            // Robolectric records each start twice, as started and as started for a result: taken once.
            val started = shadowOf(application).nextStartedActivityForResult?.also { shadowOf(application).nextStartedActivity }
            val service = shadowOf(application).nextStartedService
            when {
                started != null && started.requestCode >= 0 && front != null -> {
                    // Android's own prompts (permissions, screen capture): the person consents.
                    println("[Android] ${started.intent.action ?: started.intent.component?.shortClassName}: allowed.")
                    val names = started.intent.getStringArrayExtra(PERMISSION_NAMES).orEmpty()
                    val answer = Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, IntArray(names.size))
                    shadowOf(front.get()).receiveResult(started.intent, Activity.RESULT_OK, answer)
                }
                started != null && started.intent.action == Settings.ACTION_ACCESSIBILITY_SETTINGS -> {
                    // There the person switches the app's service on: Android lists it and binds it.
                    println("[Android] ${started.intent.action}: remote control service switched on.")
                    val own = ComponentName(application, RemoteControlAccessibilityService::class.java)
                    Settings.Secure.putString(application.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, own.flattenToString())
                    accessibility = accessibility ?: Robolectric.buildService(RemoteControlAccessibilityService::class.java).create().get().also {
                        RemoteControlAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
                    }
                    front?.pause()?.stop()?.also { stopped += it }
                }
                started != null && started.intent.component?.packageName != application.packageName ->
                    println("[Android] opens ${started.intent.action} ${started.intent.dataString.orEmpty()}")
                started != null -> open(started.intent)
                service != null -> Robolectric.buildService(Class.forName(service.component!!.className).asSubclass(Service::class.java), service).create().startCommand(0, 1)
                // The screen now in front comes back, and what it starts is followed too.
                else -> activities.lastOrNull()?.takeIf { !away && stopped.remove(it) }?.restart()?.start()?.resume() ?: break
            }
        }
        accessibility?.let { shadowOf(it).gesturesDispatched }?.drop(gestures)?.forEach { gesture ->
            // Points in pixels: first the start, last the end.
            val points = gesture.description().getStroke(0).path.approximate(1f)
            println("[Android] gesture from (${points[1]}, ${points[2]}) to (${points[points.size - 2]}, ${points.last()})")
            gestures++
        }
    }
}
