/*
 * Checks the module's local side under Robolectric: posted notifications and their channels, cover
 * and delay handling, the badge broadcast and the client id. Each test reads what was posted back
 * from the NotificationManager shadow. The first test also taps a notification to see its click
 * reach a listener.
 */
package uts.sdk.modules.DCloudUniPush

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import io.dcloud.PandoraEntry
import io.dcloud.uniapp.extapi.UniPushCreatePushMessage
import io.dcloud.uniapp.extapi.UniPushGetChannelManager
import io.dcloud.uniapp.extapi.UniPushGetPushChannelManager
import io.dcloud.uniapp.extapi.UniPushGetPushClientId
import io.dcloud.uniapp.extapi.UniPushOffPushMessage
import io.dcloud.uniapp.extapi.UniPushOnPushMessage
import io.dcloud.uniapp.extapi.UniPushSetAppBadgeNumber
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalPushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Runs before every test because the module fetches UTSAndroid's context with !! on each call.
     */
    @Before
    fun setUp() {
        UTSAndroid.setAppContext(app)
        UTSAndroid.setAppId("__UNI__TEST")
    }

    private fun notifications(): List<Notification> = shadowOf(manager).allNotifications

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun createdMessagesPostNotificationsThatReportTheirClick() {
        UniPushGetPushChannelManager().setPushChannel(SetPushChannelOptions("news", "News"))
        val payload = UTSJSONObject()
        payload.set("a", 1)
        UniPushCreatePushMessage(CreatePushMessageOptions("c1", title = "T1", payload = payload, channelId = "news"))
        UniPushCreatePushMessage(CreatePushMessageOptions("c2"))
        // Sorted by text so the checks do not depend on the order the shadow returns.
        val posted = notifications().sortedBy { it.text() }
        // c2 has no title, so it shows the app label instead.
        assertEquals(listOf("T1", app.packageManager.getApplicationLabel(app.applicationInfo).toString()),
            posted.map { it.title() })
        assertEquals(listOf("c1", "c2"), posted.map { it.text() })
        assertEquals("news", posted[0].channelId)
        // c2 names no channel, so it lands in the default channel that showNotification creates.
        assertTrue(posted[1].channelId.isNotEmpty() && posted[1].channelId != "news")

        val events = mutableListOf<OnPushMessageCallbackResult>()
        // Clears listeners that another test may have left on the shared PushManager1, so events
        // holds only this test's clicks.
        UniPushOffPushMessage(null)
        UniPushOnPushMessage { events.add(it) }
        val tap = shadowOf(posted[0].contentIntent).savedIntent
        // The saved tap intent opens PandoraEntry. A listener already exists, so the click is
        // delivered at once rather than queued.
        Robolectric.buildActivity(PandoraEntry::class.java, tap).setup()
        assertEquals("T1", events.single().data.getString("title"))
        // The object payload comes back as its JSON text, not as an object.
        assertEquals("{\"a\":1}", events.single().data.getString("payload"))
    }

    @Test
    fun coverReplacesThePreviousNotification() {
        UniPushCreatePushMessage(CreatePushMessageOptions("first", title = "T"))
        // With cover true, the first notification must be replaced, so both share one notification
        // id. "third", without cover, is added beside it, giving 2.
        UniPushCreatePushMessage(CreatePushMessageOptions("second", title = "T", cover = true))
        assertEquals(listOf("second"), notifications().map { it.text() })
        UniPushCreatePushMessage(CreatePushMessageOptions("third", title = "T"))
        assertEquals(2, notifications().size)
    }

    @Test
    fun delayedMessageAppearsAfterItsSeconds() {
        // delay 2 becomes a 2000 ms timer: nothing is posted at 1999 ms, and the message appears
        // one millisecond later.
        UniPushCreatePushMessage(CreatePushMessageOptions("later", title = "T", delay = 2))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertTrue(notifications().isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("later"), notifications().map { it.text() })
    }

    @Test
    fun bothChannelManagersListTheChannelMade() {
        // Both getters return the same manager, so a channel made through one is listed by the
        // other.
        UniPushGetChannelManager().setPushChannel(SetPushChannelOptions("orders", "Orders"))
        assertTrue(UniPushGetPushChannelManager().getAllChannels().contains("orders"))
        assertEquals("Orders", manager.getNotificationChannel("orders").name)
    }

    @Test
    fun badgeNumberIsBroadcastAndWithOptionsNotified() {
        // Without options only the broadcast is sent, so no notification exists yet.
        UniPushSetAppBadgeNumber(5, null)
        val broadcast = shadowOf(app).broadcastIntents.single()
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", broadcast.action)
        assertEquals(5, broadcast.getIntExtra("badge_count", 0))
        assertEquals(app.packageName, broadcast.getStringExtra("badge_count_package_name"))
        assertTrue(notifications().isEmpty())
        UniPushSetAppBadgeNumber(5, BadgeOptions("Badge", "five"))
        assertEquals(listOf(5), notifications().map { it.number })
        assertEquals(listOf("five"), notifications().map { it.text() })
    }

    /**
     * The client id is kept in SharedPreferences, so repeat calls agree. The third call has no
     * callbacks and adds nothing, leaving success, complete, success, complete.
     */
    @Test
    fun clientIdIsTheSameOnEveryCall() {
        val calls = mutableListOf<String>()
        val options = GetPushClientIdOptions(
            success = { calls.add("success " + it.cid + " " + it.errMsg) },
            complete = { calls.add("complete") }
        )
        UniPushGetPushClientId(options)
        UniPushGetPushClientId(options)
        UniPushGetPushClientId(GetPushClientIdOptions())
        assertEquals(4, calls.size)
        assertEquals(calls[0], calls[2])
        assertTrue(calls[0].matches(Regex("success \\S+ getPushClientId:ok")))
        assertEquals(listOf("complete", "complete"), listOf(calls[1], calls[3]))
    }
}
