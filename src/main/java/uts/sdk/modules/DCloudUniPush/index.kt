/*
 * Implements the module's Android side: it posts local notifications, manages notification
 * channels, sends the launcher badge broadcast and reports the push client id. createPushMessage
 * and setAppBadgeNumber turn their options into JSON text and wrap it in a PushMessage with the
 * app label. They pass its toBundle result to showNotification, which reads those keys back. Every
 * path fetches the app context from UTSAndroid with !!, so it must be set before any call.
 */
package uts.sdk.modules.DCloudUniPush

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.text.TextUtils

import com.igexin.sdk.PushManager
import io.dcloud.PandoraEntry
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.setTimeout

// The keys that PushMessage.parseJson reads; payload is a text or a UTSJSONObject.
class CreatePushMessageOptions(
    var content: String,
    var title: String? = null,
    var payload: Any? = null,
    var cover: Boolean? = null,
    var delay: Number? = null,
    var `when`: Number? = null,
    var sound: String? = null,
    var icon: String? = null,
    var channelId: String? = null,
    var category: String? = null
)

class SetPushChannelOptions(var channelId: String, var channelDesc: String, var importance: Number? = null)

interface ChannelManager {
    fun setPushChannel(options: SetPushChannelOptions)
    fun getAllChannels(): List<String>
}

class BadgeOptions(var title: String? = null, var content: String? = null)

class GetPushClientIdSuccess(var cid: String, var errMsg: String)

class GetPushClientIdFail(var errMsg: String)

class GetPushClientIdOptions(
    var success: ((result: GetPushClientIdSuccess) -> Unit)? = null,
    var fail: ((result: GetPushClientIdFail) -> Unit)? = null,
    var complete: ((result: Any) -> Unit)? = null
)

/**
 * Used when a message names no channel. showNotification creates this channel on demand, named
 * after the app label.
 */
private const val DEFAULT_CHANNEL_ID = "DCloudUniPush"

/**
 * Both methods do nothing useful before API 26, where notification channels do not exist:
 * setPushChannel creates nothing and getAllChannels returns an empty list.
 */
private object PushChannelManager : ChannelManager {
    override fun setPushChannel(options: SetPushChannelOptions) {
        if (Build.VERSION.SDK_INT >= 26) {
            val importance = options.importance?.toInt() ?: NotificationManager.IMPORTANCE_DEFAULT
            notificationManager().createNotificationChannel(
                NotificationChannel(options.channelId, options.channelDesc, importance)
            )
        }
    }

    override fun getAllChannels(): List<String> {
        if (Build.VERSION.SDK_INT < 26) {
            return listOf()
        }
        return notificationManager().getNotificationChannels().map { it.getId() }
    }
}

fun getPushChannelManager(): ChannelManager {
    return PushChannelManager
}

fun getChannelManager(): ChannelManager {
    return getPushChannelManager()
}

fun createPushMessage(options: CreatePushMessageOptions) {
    val values = mapOf(
        "content" to options.content, "title" to options.title, "payload" to options.payload,
        "cover" to options.cover, "delay" to options.delay, "when" to options.`when`, "sound" to options.sound,
        "icon" to options.icon, "channelId" to options.channelId, "category" to options.category
    )
    val json = UTSJSONObject()
    // Null options are left out rather than written as JSON null, so PushMessage sees only the
    // keys the caller gave.
    values.forEach { (key, value) ->
        if (value != null) {
            json.set(key, value)
        }
    }
    val pushMessage = PushMessage(JSON.stringify(json), appLabel(), false)
    // delay is in seconds and setTimeout takes milliseconds, so delay 2 posts after 2000 ms. A
    // zero delay posts at once, always with notification number 0.
    if (pushMessage.mDelay > 0) {
        setTimeout({ ->
            showNotification(pushMessage.toBundle(), 0)
        }, pushMessage.mDelay * 1000)
    } else {
        showNotification(pushMessage.toBundle(), 0)
    }
}

fun setAppBadgeNumber(number: Number, options: BadgeOptions?) {
    val context = UTSAndroid.getAppContext()!!
    // This is null when the app has no launcher activity; the class-name extra is then null too.
    val launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
    val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
    intent.putExtra("badge_count", number.toInt())
    intent.putExtra("badge_count_package_name", context.getPackageName())
    intent.putExtra("badge_count_class_name", launchIntent?.getComponent()?.getClassName())
    context.sendBroadcast(intent)
    // With options, a notification is also posted whose number is the badge count, e.g. 5 showing
    // "five". A missing content becomes an empty text.
    if (options != null) {
        val json = UTSJSONObject()
        json.set("title", options.title)
        json.set("content", options.content ?: "")
        showNotification(PushMessage(JSON.stringify(json), appLabel(), false).toBundle(), number.toInt())
    }
}

fun getPushClientId(options: GetPushClientIdOptions) {
    val cid = PushManager.getInstance().getClientid(UTSAndroid.getAppContext()!!)
    // TextUtils.isEmpty is true for null as well as "", so the cid!! below cannot throw.
    if (TextUtils.isEmpty(cid)) {
        val result = GetPushClientIdFail("getPushClientId:fail no client id")
        options.fail?.invoke(result)
        // complete always follows success or fail and receives the same result object.
        options.complete?.invoke(result)
    } else {
        val result = GetPushClientIdSuccess(cid!!, "getPushClientId:ok")
        options.success?.invoke(result)
        options.complete?.invoke(result)
    }
}

private fun notificationManager(): NotificationManager {
    val context = UTSAndroid.getAppContext()!!
    return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

private fun appLabel(): String {
    val context = UTSAndroid.getAppContext()!!
    return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString()
}

// Posts the message that toBundle wrote; tapping it opens PandoraEntry with these extras.
private fun showNotification(b: Bundle, number: Int) {
    val context = UTSAndroid.getAppContext()!!
    val manager = notificationManager()
    // nId is both the PendingIntent request code and the notification id. A bundle whose nId is
    // already showing therefore replaces that notification, and FLAG_UPDATE_CURRENT refreshes its
    // tap intent's extras.
    val nId = b.getInt("nId")
    val intent = Intent(context, PandoraEntry::class.java)
    intent.putExtras(b)
    // Marker extra that PandoraEntry's click handling looks for; the click tests show that an
    // intent without it produces no push event.
    intent.putExtra("UP-OL-SU", true)
    // From API 31, a PendingIntent needs an explicit mutability flag. FLAG_IMMUTABLE keeps the
    // extras as built here.
    val contentIntent = PendingIntent.getActivity(
        context, nId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val builder: Notification.Builder
    if (Build.VERSION.SDK_INT >= 26) {
        var channelId = b.getString("channelId")
        // A missing or empty channelId falls back to DEFAULT_CHANNEL_ID, which is created right
        // here before the builder uses it.
        if (TextUtils.isEmpty(channelId)) {
            channelId = DEFAULT_CHANNEL_ID
            PushChannelManager.setPushChannel(SetPushChannelOptions(channelId, appLabel()))
        }
        builder = Notification.Builder(context, channelId)
    } else {
        builder = Notification.Builder(context)
    }
    // sound "none" drops the default sound. setSilent exists only from API 31, hence the second
    // check.
    val silent = b.getString("sound") == "none"
    builder.setContentTitle(b.getString("title"))
        .setContentText(b.getString("content"))
        .setSmallIcon(context.getApplicationInfo().icon)
        .setAutoCancel(true)
        .setContentIntent(contentIntent)
        .setNumber(number)
        .setDefaults(if (silent) 0 else Notification.DEFAULT_SOUND)
    if (silent && Build.VERSION.SDK_INT >= 31) {
        builder.setSilent(true)
    }
    // getLong gives 0 for a missing key, so the time is shown only when the bundle carries a
    // positive when.
    if (b.getLong("when") > 0) {
        builder.setWhen(b.getLong("when")).setShowWhen(true)
    }
    val icon = b.getString("icon")
    // icon is read as a local file path. decodeFile returns null for an unreadable file, and then
    // no large icon is set.
    val largeIcon = if (TextUtils.isEmpty(icon)) null else BitmapFactory.decodeFile(icon)
    if (largeIcon != null) {
        builder.setLargeIcon(largeIcon)
    }
    if (!TextUtils.isEmpty(b.getString("category"))) {
        builder.setCategory(b.getString("category"))
    }
    manager.notify(nId, builder.build())
}
