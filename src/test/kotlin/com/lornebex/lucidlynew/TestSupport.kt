package com.lornebex.lucidlynew

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.LiveData
import androidx.preference.PreferenceManager
import com.google.android.material.navigation.NavigationView
import com.lornebex.lucidlynew.data.db.LucidlyDatabase
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.model.Tag
import com.lornebex.lucidlynew.ui.MainActivity
import java.time.Duration
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Helpers the tests share: the app, its preferences, its database and the main looper. */

val app: Application get() = RuntimeEnvironment.getApplication()

val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

/** Every context has its own AlarmManager here; the app's by default. */
fun alarms(context: Context = app): ShadowAlarmManager = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Runs main-thread work, 10 ms of it at a time (layout frames included), until the condition holds;
 * background work (Room, IO) goes on meanwhile.
 */
fun waitUntil(what: String = "condition", condition: () -> Boolean) {
    val deadline = System.nanoTime() + 10_000_000_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (condition()) return
        check(System.nanoTime() < deadline) { "timed out waiting for $what" }
        Thread.sleep(10)
    }
}

/** Lets main-thread and background work go on for a while, for answers that may still come. */
fun runFor(millis: Long) {
    val end = System.nanoTime() + millis * 1_000_000
    waitUntil("$millis ms") { System.nanoTime() > end }
}

fun <T> LiveData<T>.await(what: String = "data", accept: (T) -> Boolean = { true }): T {
    var seen: T? = null
    var got = false
    val observer = androidx.lifecycle.Observer<T> { seen = it; got = true }
    observeForever(observer)
    try {
        waitUntil(what) { got && accept(seen as T) }
    } finally {
        removeObserver(observer)
    }
    return seen as T
}

/**
 * Starts the main screen and goes to a destination through the drawer, as a user does; gives the
 * activity and the destination's view.
 */
fun openScreen(destination: Int): Pair<MainActivity, View> {
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(destination, 0)
    idle()
    return main to main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment!!.requireView()
}

/**
 * A night-mode change reaches every AppCompat activity still alive, and the activities of earlier
 * tests, never destroyed, belong to loopers that are gone: let them go first, and go back to the
 * light mode (the app's default) afterwards with dayAgain.
 */
fun forgetEarlierActivities() {
    val delegates = AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
    (delegates.get(null) as MutableCollection<*>).clear()
}

fun dayAgain() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

/**
 * The app database starts afresh for every test: the shared instance of an earlier test (with its
 * earlier files dir) is closed and forgotten.
 */
fun freshDatabase(): LucidlyDatabase {
    val field = LucidlyDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as LucidlyDatabase?)?.close()
    field.set(null, null)
    return LucidlyDatabase.getDatabase(app)
}

/** Room refuses the main thread, which is the test's own. */
fun <T> offMain(block: () -> T): T {
    var result: Result<T>? = null
    thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}

fun storedDreams(): List<Dream> = LucidlyDatabase.getDatabase(app).lucidlyDao().getAllDreams().await("dreams")

fun store(vararg dreams: Dream) = offMain { dreams.forEach { LucidlyDatabase.getDatabase(app).lucidlyDao().insertDream(it) } }

const val HOUR = 3_600_000L

fun dream(
    title: String = "a dream",
    text: String = "",
    date: Long = System.currentTimeMillis() - HOUR,
    sleep: Long = date - 8 * HOUR,
    tags: List<String> = emptyList(),
    factors: List<String> = emptyList(),
    mood: String? = null,
    lucid: Boolean? = false,
    level: Int? = null,
    favourite: Boolean? = null
) = Dream(
    null, title, text, date, sleep, date, tags.map { Tag(null, it) }.toMutableList(), factors.toMutableList(),
    mood, lucid, level, favourite, mutableListOf()
)
