package icu.ccicc.jslab.sync

import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import icu.ccicc.jslab.sync.data.ConnectionPhase
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import standin.StandInWatch

/**
 * MainActivity on the stand-in watch, which is reset (then [before] runs) before the activity starts.
 * Use as `@get:Rule val app = StandInApp()`; the main looper is paused, so time only moves in
 * [advance] and [until].
 */
class StandInApp(private val before: () -> Unit = {}) : TestRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val model: SyncViewModel get() = ViewModelProvider(compose.activity)[SyncViewModel::class.java]
    val link get() = model.link.value
    val screen get() = model.screen.value

    override fun apply(base: Statement, description: Description): Statement {
        val inner = compose.apply(base, description)
        return object : Statement() {
            override fun evaluate() {
                StandInWatch.reset()
                // Robolectric makes one Application per test, but the view-model factory keeps the
                // first one in a static (and with it the first test's files dir): drop it.
                ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                    .apply { isAccessible = true }.set(null, null)
                before()
                inner.evaluate()
            }
        }
    }

    /** Moves the main looper's clock on by [ms], in steps that also let other threads' results land. */
    fun advance(ms: Long) {
        var left = ms
        do {
            val step = minOf(left, 100L)
            shadowOf(Looper.getMainLooper()).idleFor(step, MILLISECONDS)
            compose.waitForIdle()
            Thread.sleep(5)
            left -= step
        } while (left > 0)
    }

    /** Advances until [done] holds; fails after [limitMs] of looper time. */
    fun until(limitMs: Long = 60_000, done: () -> Boolean) {
        val end = SystemClock.uptimeMillis() + limitMs
        compose.waitForIdle()
        while (!done()) {
            check(SystemClock.uptimeMillis() < end) { "条件未满足：$screen / $link" }
            advance(100)
        }
    }

    /** Waits until the current task, if any, is over. */
    fun idle() = until { screen.busy == null }

    /** Waits for discovery and handshake: the link is Ready and nothing is busy. */
    fun ready() = until { link.phase == ConnectionPhase.Ready && screen.busy == null }
}
