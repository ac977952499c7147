/*
 * Drives PandoraEntry with hand-built click intents and checks what reaches the push listeners.
 * Each test starts with one registered listener recording into events. The tests cover the marker
 * extra and the data merged and typed when unipush_version is 2. They also cover the raw payload
 * otherwise, the relaunch when no app id is set, and the queue for clicks that come before any
 * listener.
 */
package uts.sdk.modules.DCloudUniPush

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import io.dcloud.PandoraEntry
import io.dcloud.uniapp.extapi.UniPushOffPushMessage
import io.dcloud.uniapp.extapi.UniPushOnPushMessage
import io.dcloud.uts.UTSAndroid
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushClickTest {
    private val events = mutableListOf<OnPushMessageCallbackResult>()
    /**
     * Kept as one value so UniPushOffPushMessage can later remove this very lambda.
     */
    private val listener: (OnPushMessageCallbackResult) -> Unit = { events.add(it) }

    @Before
    fun setUp() {
        UTSAndroid.setAppContext(RuntimeEnvironment.getApplication())
        UTSAndroid.setAppId("__UNI__TEST")
        // Drains clicks that an earlier test left waiting, then leaves only this test's listener.
        UniPushOnPushMessage {}
        UniPushOffPushMessage(null)
        UniPushOnPushMessage(listener)
    }

    /**
     * Every click intent carries the marker extra, here as the text "1".
     */
    private fun clickIntent(vararg extras: Pair<String, String>): Intent {
        val intent = Intent(RuntimeEnvironment.getApplication(), PandoraEntry::class.java)
        intent.putExtra("UP-OL-SU", "1")
        extras.forEach { intent.putExtra(it.first, it.second) }
        return intent
    }

    /**
     * setup runs the activity through create, start and resume.
     */
    private fun open(intent: Intent): PandoraEntry =
        Robolectric.buildActivity(PandoraEntry::class.java, intent).setup().get()

    @Test
    fun push2ClickReachesListenerWithMergedDataAndRemovesExtras() {
        // unipush_data is parsed and merged over the extras: its content D overrides the extra
        // content C. The payload text becomes an object.
        val entry = open(clickIntent(
            "unipush_version" to "2", "title" to "Hi", "content" to "C", "payload" to "{\"a\":1}",
            "unipush_data" to "{\"k\":\"v\",\"content\":\"D\"}", "channelId" to "ch", "category" to "cat"
        ))
        assertEquals(1, events.size)
        assertEquals("click", events[0].type)
        val data = events[0].data
        assertEquals("Hi", data.getString("title"))
        assertEquals(1, data.getJSON("payload")!!.getNumber("a"))
        assertEquals("v", data.getString("k"))
        assertEquals("D", data.getString("content"))
        assertEquals("ch", data.getString("channelId"))
        assertEquals("cat", data.getString("category"))
        // appid comes from UTSAndroid.getAppId, which setUp sets to __UNI__TEST.
        assertEquals("__UNI__TEST", data.getString("appid"))
        assertNotNull(data.getString("__UUID__"))
        // The handled push extras must be gone from the activity's intent.
        listOf("UP-OL-SU", "title", "payload", "unipush_data", "channelId").forEach {
            assertFalse(it, entry.intent.hasExtra(it))
        }
    }

    @Test
    fun push2ScalarPayloadsAreTyped() {
        // Scalar payloads are typed: a quoted abc loses its quotes, 5 becomes an Int, 5.5 a
        // Double, true a Boolean, and other text stays text. Version "2.0" counts as 2.
        val cases = listOf("\"abc\"" to "abc", "5" to 5, "5.5" to 5.5, "true" to true, "hello" to "hello")
        cases.forEach { (payload, expected) ->
            open(clickIntent("unipush_version" to "2.0", "payload" to payload))
            // The payload doubles as the assertion message, naming the failing case.
            assertEquals(payload, expected, events.last().data.getAny("payload"))
        }
        assertEquals(cases.size, events.size)
    }

    @Test
    fun plainClickKeepsPayloadAsRawText() {
        // With no unipush_version, or one other than 2, payload stays raw text even when it holds
        // JSON or a number.
        open(clickIntent("title" to "Hi", "payload" to "{\"a\":1}"))
        open(clickIntent("unipush_version" to "3", "payload" to "5"))
        assertEquals(listOf("{\"a\":1}", "5"), events.map { it.data.getAny("payload") })
        assertEquals("Hi", events[0].data.getString("title"))
    }

    @Test
    fun intentWithoutMarkerProducesNoEvent() {
        // Without the marker extra the activity opens, but no event is sent.
        val intent = Intent(RuntimeEnvironment.getApplication(), PandoraEntry::class.java)
        open(intent.putExtra("payload", "x"))
        assertTrue(events.isEmpty())
    }

    @Test
    fun withoutAppIdRelaunchesWithoutPushExtrasAndFinishesAfter20ms() {
        val app = RuntimeEnvironment.getApplication()
        // Registered as the app's launcher activity, so PandoraEntry has something to relaunch.
        val launcher = ComponentName(app, "host.MainActivity")
        val packageManager = shadowOf(app.packageManager)
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        // With an empty app id, PandoraEntry restarts the launcher activity as well as reporting
        // the click.
        UTSAndroid.setAppId("")
        val entry = Robolectric.buildActivity(PandoraEntry::class.java, clickIntent("payload" to "p"))
            .create().get()
        val started = shadowOf(entry).nextStartedActivity
        assertEquals(launcher, started.component)
        // The relaunch intent carries none of the push extras, yet the click still reaches the
        // listener once.
        assertFalse(started.hasExtra("UP-OL-SU") || started.hasExtra("payload"))
        assertEquals(1, events.size)
        // The activity finishes exactly 20 ms after create: not at 19 ms, but at 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19))
        assertFalse(entry.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(entry.isFinishing)

        UTSAndroid.setAppId("__UNI__TEST")
        // With an app id set, the same click starts no other activity.
        val running = open(clickIntent("payload" to "p"))
        assertEquals(null, shadowOf(running).nextStartedActivity)
    }

    @Test
    fun clickBeforeAnyListenerReachesFirstLaterListenerOnce() {
        // No listener is registered now, so this click waits in PushManager1's queue.
        UniPushOffPushMessage(null)
        open(clickIntent("title" to "early"))
        val first = mutableListOf<OnPushMessageCallbackResult>()
        val second = mutableListOf<OnPushMessageCallbackResult>()
        UniPushOnPushMessage { first.add(it) }
        UniPushOnPushMessage { second.add(it) }
        // The waiting click went to the first listener only; the second starts empty.
        assertEquals(listOf("early"), first.map { it.data.getString("title") })
        assertTrue(second.isEmpty())
        // Later clicks go to every listener.
        open(clickIntent("title" to "late"))
        assertEquals(listOf("early", "late"), first.map { it.data.getString("title") })
        assertEquals(listOf("late"), second.map { it.data.getString("title") })
        val third = mutableListOf<OnPushMessageCallbackResult>()
        // The first listener emptied the queue, so a third one gets nothing.
        UniPushOnPushMessage { third.add(it) }
        assertTrue(third.isEmpty())
    }

    @Test
    fun offRemovesThatListenerAndNullRemovesAll() {
        val other = mutableListOf<OnPushMessageCallbackResult>()
        val otherListener: (OnPushMessageCallbackResult) -> Unit = { other.add(it) }
        UniPushOnPushMessage(otherListener)
        // Removes only the lambda with this identity; otherListener keeps receiving clicks.
        UniPushOffPushMessage(listener)
        open(clickIntent("title" to "one"))
        assertTrue(events.isEmpty())
        assertEquals(1, other.size)
        // null removes every listener, so the next click reaches none.
        UniPushOffPushMessage(null)
        open(clickIntent("title" to "two"))
        assertEquals(1, other.size)
    }
}
