/*
 * Runs as a short-lived entry activity. It draws behind a transparent or translucent status bar
 * and turns a push notification click, carried as extras on its launch intent, into a queued push
 * message and a "click" event. When the app id is empty, it starts the package's launch activity
 * with whatever extras remain. Either way it finishes itself 20 ms later. processOfflineMessage
 * must run before the relaunch, because it strips the push extras from the same intent that is
 * later copied.
 */
package io.dcloud

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.setTimeout

import uts.sdk.modules.DCloudUniPush.PushManager1
import uts.sdk.modules.DCloudUniPush.PushMessage
import uts.sdk.modules.DCloudUniPush.StringUtil
import uts.sdk.modules.DCloudUniPush.sendEvent

open class PandoraEntry : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.fullScreen(activity = this)
        this.processOfflineMessage()
        val appId = UTSAndroid.getAppId()
        // Only an empty app id triggers the relaunch; any other id skips straight to the delayed
        // finish.
        if (appId == "") {
            val packagename = this.getPackageName()
            val pm = this.getPackageManager()
            val launchIntent = pm.getLaunchIntentForPackage(packagename)
            if (launchIntent != null) {
                // Copies the extras still on this activity's intent, so the push keys removed by
                // processOfflineMessage are not passed on.
                launchIntent.putExtras(getIntent())
            }
            launchIntent?.let {
                this.startActivity(it)
            }
            // Zero enter and exit animation ids suppress the transition for this switch.
            this.overridePendingTransition(0, 0)
        }
        // The finish is scheduled on every path, including when no launch intent exists.
        setTimeout({ ->
            this.finish()
        }, 20)
    }
    // Turns an offline push notification click delivered via the launch intent into a click event
    private fun processOfflineMessage() {
        val intent = this.getIntent()
        // Without this marker extra the intent is not a push click, and the method leaves it
        // untouched.
        if (!intent.hasExtra("UP-OL-SU")) {
            return
        }
        var isUniPush2 = false
        // The version is parsed as a float, so "2" and "2.0" both select the newer branch; any
        // other value, such as "1.5", takes the older branch.
        val unipushVersionStr = intent.getStringExtra("unipush_version")
        if (!TextUtils.isEmpty(unipushVersionStr)) {
            val unipushVersion = parseFloat(unipushVersionStr!!)
            if (numberEquals(unipushVersion, 2.0)) {
                isUniPush2 = true
            }
        }
        val params = UTSJSONObject()
        if (isUniPush2) {
            try {
                params.set("title", intent.getStringExtra("title"))
                params.set("content", intent.getStringExtra("content"))
                params.set(
                    "unipush_version",
                    intent.getStringExtra("unipush_version")
                )
                val channelId = intent.getStringExtra("channelId")
                val category = intent.getStringExtra("category")
                if (!TextUtils.isEmpty(channelId)) {
                    params.set("channelId", channelId)
                }
                if (!TextUtils.isEmpty(category)) {
                    params.set("category", category)
                }
                val sPayload = intent.getStringExtra("payload")
                // A missing payload is parsed as an empty string; when no object results, the raw
                // text is classified below instead.
                val payloadJsonObject = JSON.parseObject(sPayload ?: "")
                if (payloadJsonObject == null) {
                    if (sPayload != null) {
                        // A value starting with a quote is handed to StringUtil.trimString with
                        // the quote character rather than being typed.
                        if (sPayload.startsWith("\"")) {
                            params.set("payload", StringUtil.trimString(sPayload, "\""))
                        } else {
                            // Types are tried in order: integer, then double, then plain string,
                            // with only the exact texts "true" and "false" becoming a Boolean. For
                            // example, "false" is stored as the Boolean false.
                            val payloadInt = StringUtil.getInt(sPayload)
                            val payloadDouble = StringUtil.getDouble(sPayload)
                            if (payloadInt != null) {
                                params.set("payload", payloadInt)
                            } else if (payloadDouble != null) {
                                params.set("payload", payloadDouble)
                            } else if (sPayload != "true" && sPayload != "false") {
                                params.set("payload", sPayload)
                            } else {
                                params.set("payload", sPayload.toBoolean())
                            }
                        }
                    }
                } else {
                    params.set("payload", payloadJsonObject)
                }
                val unipush_data = intent.getStringExtra("unipush_data")
                val unipushDataJsonObject = JSON.parseObject(unipush_data ?: "")
                if (unipushDataJsonObject != null) {
                    // Entries from unipush_data are copied to the top level of params, so a key
                    // such as title here replaces the value set above.
                    unipushDataJsonObject.toMap().forEach { value, key ->
                        params.set(key, value)
                    }
                }
                // Removing the consumed extras keeps a later read of this intent, including the
                // forwarded copy in onCreate, from seeing the click again.
                intent.removeExtra("UP-OL-SU")
                intent.removeExtra("title")
                intent.removeExtra("content")
                intent.removeExtra("payload")
                intent.removeExtra("unipush_version")
                intent.removeExtra("unipush_data")
                intent.removeExtra("channelId")
                intent.removeExtra("category")
                // params becomes the JSON text of the message; the app label and true complete the
                // PushMessage.
                val data = JSON.stringify(params)
                val pushMessage = PushMessage(
                    data,
                    getApplicationName(),
                    true
                )
                // The message is queued with the manager before the event is sent.
                PushManager1.getInstance().addNeedExecClickMessage(pushMessage)
                sendEvent("click", pushMessage)
            } catch (e: Exception) {
                // An exception part-way through skips the queue and the event, and leaves any
                // extras not yet removed on the intent.
                e.printStackTrace()
            }
        } else {
            // The older format keeps payload as the raw string and has no unipush_data merge.
            try {
                params.set("title", intent.getStringExtra("title"))
                params.set("content", intent.getStringExtra("content"))
                params.set("payload", intent.getStringExtra("payload"))
                val channelId = intent.getStringExtra("channelId")
                val category = intent.getStringExtra("category")
                if (!TextUtils.isEmpty(channelId)) {
                    params.set("channelId", channelId)
                }
                if (!TextUtils.isEmpty(category)) {
                    params.set("category", category)
                }
                intent.removeExtra("UP-OL-SU")
                intent.removeExtra("title")
                intent.removeExtra("content")
                intent.removeExtra("payload")
                intent.removeExtra("channelId")
                intent.removeExtra("category")
                val data = JSON.stringify(params)
                val pushMessage = PushMessage(
                    data,
                    getApplicationName(),
                    true
                )
                PushManager1.getInstance().addNeedExecClickMessage(pushMessage)
                sendEvent("click", pushMessage)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    /**
     * Returns the application label, or an empty string when the lookup throws or yields no info.
     */
    private fun getApplicationName(): String {
        var packageManager: PackageManager? = null
        var applicationInfo: ApplicationInfo? = null
        try {
            packageManager = getApplicationContext().getPackageManager()
            applicationInfo = packageManager.getApplicationInfo(this.getPackageName(), 0)
        } catch (e: Exception) {}
        if (applicationInfo == null) {
            return ""
        }
        return if (packageManager != null) (packageManager.getApplicationLabel(
            applicationInfo
        )
            .toString()) else ""
    }
    private fun fullScreen(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 21 and up, content is laid out behind a transparent status bar that the
            // window draws itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val decorView: View? = activity.getWindow().getDecorView()
                decorView?.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                activity.getWindow().setStatusBarColor(Color.TRANSPARENT)
            } else {
                // On API 19 and 20, the translucent-status flag is added to the existing window
                // flags; below API 19 nothing changes.
                val window: Window = activity.getWindow()
                val attributes: WindowManager.LayoutParams = window.getAttributes()
                attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                window.setAttributes(attributes)
            }
        }
    }
}
