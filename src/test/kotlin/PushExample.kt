// Plays the host runtime's part, which can't be had here: sets the app context and id, calls each
// UniPush* object once and opens PandoraEntry with a push click. Run: mvn -B test -Dtest=PushExample
import android.content.Intent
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
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.DCloudUniPush.BadgeOptions
import uts.sdk.modules.DCloudUniPush.CreatePushMessageOptions
import uts.sdk.modules.DCloudUniPush.GetPushClientIdOptions
import uts.sdk.modules.DCloudUniPush.SetPushChannelOptions

/**
 * Robolectric supplies the Android framework and records notifications and broadcasts in shadows
 * that the prints below read back.
 */
@RunWith(RobolectricTestRunner::class)
class PushExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Must come before any module call, since every module function fetches this context with
        // !!.
        UTSAndroid.setAppContext(app)
        UTSAndroid.setAppId("__UNI__EXAMPLE")
        // Registered first, so the taps further down reach it instead of waiting in PushManager1's
        // queue.
        UniPushOnPushMessage { println("push event: " + it.type + " " + it.data.toJSONString()) }

        // showNotification creates only the default channel, so "news" is made here before the
        // message below names it.
        UniPushGetChannelManager().setPushChannel(SetPushChannelOptions("news", "News"))
        println("channels: " + UniPushGetPushChannelManager().getAllChannels())
        UniPushCreatePushMessage(CreatePushMessageOptions("Hello from a local push", title = "Local", channelId = "news"))
        // Read right after the call, because a message without a delay is posted at once.
        val posted = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
        posted.forEach { println("notification: " + it.extras.getCharSequence("android.title") + " / " + it.extras.getCharSequence("android.text") + " on " + it.channelId) }
        UniPushGetPushClientId(GetPushClientIdOptions(
            success = { println("client id: " + it.cid + " (" + it.errMsg + ")") },
            fail = { println("client id failed: " + it.errMsg) }
        ))
        // With BadgeOptions, this both broadcasts the count and posts a second notification
        // showing 3.
        UniPushSetAppBadgeNumber(3, BadgeOptions("Badge", "3 unread"))
        println("badge broadcast: " + shadowOf(app).broadcastIntents.last().extras)

        println("tapping the local notification:")
        // savedIntent is the PandoraEntry intent that showNotification built, including the marker
        // extra set to true.
        Robolectric.buildActivity(PandoraEntry::class.java, shadowOf(posted[0].contentIntent).savedIntent).setup()
        println("opening PandoraEntry with a push-2 click:")
        // Here the marker is a text, and unipush_version "2" asks for the merged, typed click data
        // that PushClickTest checks.
        val click = Intent(app, PandoraEntry::class.java).putExtra("UP-OL-SU", "1")
            .putExtra("unipush_version", "2").putExtra("title", "Hi").putExtra("content", "Hello")
            .putExtra("payload", "{\"a\":1}").putExtra("unipush_data", "{\"k\":\"v\"}")
        val entry = Robolectric.buildActivity(PandoraEntry::class.java, click).create().get()
        // Advances the main looper 20 ms, so work that PandoraEntry posted with a delay has run
        // before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        println("PandoraEntry finished: " + entry.isFinishing)
        // Clears the singleton's listeners, so the lambda above does not outlive this run.
        UniPushOffPushMessage(null)
    }
}
