/*
 * Models one push message for the notification module and converts it between three forms: a raw
 * message string, a JSON object for script-side consumers, and an Android Bundle. The string
 * constructor either parses legacy fields one by one or, for UniPush 2, keeps the whole parsed
 * object in extJSON and reads only a few fields. Both constructors that take a string assign a
 * UUID and a notification id. toBundle flattens the message, and the Bundle constructor reads the
 * legacy keys back. The companion counter is shared by every instance, so the notification ids
 * depend on the order in which messages are built.
 */
package uts.sdk.modules.DCloudUniPush

import android.os.Bundle
import android.text.TextUtils
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.inc

class PushMessage {
    companion object {
        /**
         * Starts at 1 and is incremented before its first use, so the first non-cover message gets
         * id 2.
         */
        private var mNotificationId: Number = 1//通知id
    }

    private var mTitle: String? = null
    private var contentJson: String? = null
    private var mContent: String? = null

    //透传消息json对象
    var mPayloadJSON: UTSJSONObject? = null

    //透传字符串
    var mPayload: String? = null

    //展示该消息的时间
    private var mWhen: Long = 0

    //消息延时时间
    var mDelay: Long = 0

    //消息中的path字段
    private var mPath: String? = null

    //消息中的force_notification字段
    private var mForceNotification: String? = null

    //渠道id
    private var channelId = ""

    //消息分类种类
    private var category = ""

    //消息appid
    private var mMessageAppid: String? = null

    // 透传传入的图标路径
    private var mIconPath: String? = null

    //消息ID
    private var mUUID: String? = null
    fun getMessageUUID(): String? {
        return mUUID;
    }

    //通知ID
    private var nID:Number = 0

    //是否为覆盖广播,false表示非覆盖，true表示覆盖
    private var isCover = false

    /**
     * Defaults to "system"; parseJson only ever switches it to "none", but a Bundle can bring in
     * any value.
     */
    private var sound :String = "system";

    //标识该消息是否在状态栏显示，true为在状态栏显示
    var needCreateNotification:Boolean = true
        private set

    private var pushVersion = 1.0f;

    private var extJSON: UTSJSONObject? = null;

    /**
     * parseJson has to run before setNotificationID because it sets isCover. The UniPush 2 branch
     * never sets isCover, so those messages always take a fresh id.
     */
    constructor(data: String, defaultTitle: String, isUniPush2: Boolean) {
        if (!isUniPush2) {
            this.contentJson = data;
            parseJson(data, UTSAndroid.getAppId(), defaultTitle);
        } else {
            this.extJSON = JSON.parseObject(data);
            this.mMessageAppid = UTSAndroid.getAppId();
            this.pushVersion = 2.0f;
            if (this.extJSON != null) {
                this.channelId =
                    this.extJSON?.getString("channelId") ?: "";
                this.category = this.extJSON?.getString("category") ?: "";
            }
        }
        setMessageUUID();
        setNotificationID();
    }

    private fun setMessageUUID() {
        this.mUUID = "androidPushMsg" + this.hashCode();
    }

    /**
     * A cover message reuses the current counter value, so it shares the id of the last message
     * built. With the counter at 5, a cover message gets 5 and a normal one gets 6.
     */
    private fun setNotificationID() {
        if (!isCover) {
            mNotificationId = mNotificationId.inc();
        }
        this.nID = mNotificationId;
    }

    /**
     * For UniPush 2, this adds __UUID__ and appid to the stored extJSON and returns that same
     * object. If the write throws, it returns an empty object. Legacy messages get a new object
     * built from their fields.
     */
    fun getJsonObject(): UTSJSONObject {
        if (this.extJSON != null) {
            if (this.pushVersion == 2.0f) {
                try {
                    this.extJSON?.set("__UUID__", this.mUUID);
                    this.extJSON?.set("appid", this.mMessageAppid);
                } catch (e: Exception) {
                    e.printStackTrace();
                    return UTSJSONObject();
                }
            }
            return this.extJSON!!;
        }
        val msgJson = UTSJSONObject();
        msgJson.set("__UUID__",this.mUUID);
        msgJson.set("title",this.mTitle);
        msgJson.set("appid",this.mMessageAppid);
        msgJson.set("content",this.mContent);
        // The payload is chosen in this order: the parsed object, then the string payload if it
        // parses as JSON, then the raw string. Null entries are dropped from object payloads.
        if(this.mPayloadJSON != null) {
            msgJson.set("payload",cleanNullValue(this.mPayloadJSON!!));
        }else {
            var payLoadObj:UTSJSONObject? = null;
            if(this.mPayload!=null) {
                payLoadObj = JSON.parseObject(this.mPayload!!)
            }
            if(payLoadObj != null) {
                msgJson.set("payload",cleanNullValue(payLoadObj));
            }else {
                msgJson.set("payload",this.mPayload);
            }
        }

        if (!TextUtils.isEmpty(this.mPath)) {
            msgJson.set("path",this.mPath);
        }

        if (!TextUtils.isEmpty(this.mForceNotification)) {
            msgJson.set("force_notification",this.mForceNotification);
        }
        if (!TextUtils.isEmpty(this.channelId)) {
            msgJson.set("channelId",this.channelId);
        }
        if (!TextUtils.isEmpty(this.category)) {
            msgJson.set("category",this.category);
        }
        return msgJson;
    }
    /**
     * Copies only the non-null entries into a new object and leaves the input unchanged. In this
     * forEach the value comes first and the key second.
     */
    fun cleanNullValue(json:UTSJSONObject): UTSJSONObject {
        val cleanJson = UTSJSONObject();
        json.toMap().forEach { value, key->
            if (value != null) {
                cleanJson.set(key,value);
            }
        };
        return cleanJson
    }
    /**
     * Restores the fields that toBundle writes. pushVersion stays 1.0 and extJSON stays null, so a
     * rebuilt message always takes the legacy branches. The payload comes back only as a string,
     * and path, force_notification, cover and delay are not read.
     */
    constructor(b: Bundle) {
        this.mTitle = b.getString("title")
        this.mContent = b.getString("content")
        this.nID = b.getInt("nId")
        this.mWhen = b.getLong("when")
        this.sound = b.getString("sound") ?: "system"
        this.mMessageAppid = b.getString("appid")
        this.mUUID = b.getString("uuid")
        this.mPayload = b.getString("payload")
        this.mIconPath = b.getString("icon")
        // The "" default keeps these fields non-null, as getJsonObject and toBundle expect.
        this.channelId = b.getString("channelId", "")
        this.category = b.getString("category", "")
    }

    fun toBundle(): Bundle {
        val b = Bundle()
        // First writes the fixed fields, then copies each top-level extJSON entry. An entry whose
        // key matches a fixed key replaces it. Arrays and other types, as well as null values, are
        // not copied.
        if(extJSON != null && this.pushVersion == 2.0f) {
            b.putInt("nId", this.nID.toInt())
            b.putLong("when", this.mWhen)
            b.putString("sound", this.sound)
            b.putString("appid", this.mMessageAppid)
            b.putString("uuid", this.mUUID)
            b.putString("icon", this.mIconPath)
            val map = this.extJSON?.toMap()
            map?.forEach { value, key ->
                if(value != null) {
                    // Strings and booleans are recognised through the UTS typeof check. Ints and
                    // Doubles are recognised by their Kotlin type.
                    if(UTSAndroid.`typeof`(value) == "string") {
                        b.putString(key, value as String);
                    }else if(value is Int) {
                        b.putInt(key, value);
                    }else if(value is Double) {
                        b.putDouble(key, value);
                    }else if(UTSAndroid.`typeof`(value) == "boolean") {
                        b.putBoolean(key, value as Boolean);
                    }else if(value is UTSJSONObject) {
                        // Nested objects are stored as JSON text.
                        b.putString(key, value.toJSONString());
                    }
                }
            };
        }else {
            b.putString("title", this.mTitle)
            b.putString("content", this.mContent)
            b.putInt("nId", this.nID.toInt())
            b.putLong("when", this.mWhen)
            b.putString("sound", this.sound)
            b.putString("appid", this.mMessageAppid)
            b.putString("uuid", this.mUUID)
            if(this.mPayloadJSON != null) {
                b.putString("payload", this.mPayloadJSON!!.toJSONString())
            }else {
                b.putString("payload", this.mPayload)
            }
            b.putString("icon", this.mIconPath)
            b.putString("channelId", this.channelId)
            b.putString("category", this.category)
        }
        return b
    }
    /**
     * Fills the legacy fields. needCreateNotification stays true only when the message has both a
     * payload (or Payload) key and a title key. For example, {"title":"a","content":"b"} has no
     * payload, so it gets no notification and the whole string becomes its payload.
     */
    private fun parseJson(data: String, defaultAppid: String, defaultTitle: String) {
        val json = JSON.parseObject(data)
        if (json != null) {
            var tAppid = json.getString("appid");

            // The content falls back from "content" to "message" and then to the raw data string.
            var content = json.getString("content");
            if (content != null) {
                this.mContent = content;
            } else {
                var message = json.getString("message");
                if (message != null) {
                    this.mContent = message;
                } else {
                    this.needCreateNotification = true;
                    this.mContent = data;
                }
            }

            if (hasOwnProperty(json, "payload")) {
                // If the value is not an object, getJSON gives null and the value is kept as a
                // string, so "payload":"abc" sets mPayload to "abc".
                var payloadJSON = json.getJSON("payload")
                if (payloadJSON != null) {
                    this.mPayloadJSON = payloadJSON
                } else {
                    this.mPayload = json.getString("payload")
                }
            } else if (hasOwnProperty(json, "Payload")) {
                var payloadJSON = json.getJSON("Payload")
                if (payloadJSON != null) {
                    this.mPayloadJSON = payloadJSON
                } else {
                    this.mPayload = json.getString("Payload")
                }
            } else {
                this.needCreateNotification = false;
                this.mPayload = data;
            }

            if (hasOwnProperty(json, "title")) {
                this.mTitle = json.getString("title");
            } else {
                this.needCreateNotification = false;
                this.mTitle = defaultTitle;
            }

            // A missing cover flag counts as false, which gives the message a new notification id.
            var cover: Boolean? = json.getBoolean("cover")
            if(cover == null) {
                cover = false
            }
            this.isCover = cover

            // Only the exact value "none" silences the message; any other value keeps the default.
            var sound = json.getString("sound");
            if("none" == sound) {
                this.sound = "none"
            }

            // A missing when or delay becomes 0.
            this.mWhen =  (json.getNumber("when") ?: 0).toLong();

            this.mDelay =  (json.getNumber("delay") ?: 0).toLong();

            this.mPath = json.getString("path");
            this.mForceNotification = json.getString("force_notification");
            this.channelId = json.getString("channelId") ?: "";
            this.category = json.getString("category") ?: "";

            // An appid that is missing or empty falls back to the host app's id.
            if (TextUtils.isEmpty(tAppid)) {
                tAppid = defaultAppid;
            }

            this.mMessageAppid = tAppid;
            // A missing icon becomes "" before the path conversion.
            mIconPath = json.getString("icon") ?: "";

            mIconPath = UTSAndroid.convert2AbsFullPath(mIconPath!!);
        } else {
            // The data did not parse as JSON, so the raw string serves as both content and
            // payload, the default title is used, and no notification is created.
            this.needCreateNotification = false;
            this.mContent = data;
            this.mPayload = data;
            this.mTitle = defaultTitle;
        }
    }

    /**
     * A key that is present but holds null counts as absent.
     */
    private fun hasOwnProperty(jsonObject: UTSJSONObject, key: String): Boolean {
        var hasKey = true;
        val value = jsonObject.getAny(key)
        if (value == null) {
            hasKey = false
        }
        return hasKey
    }

}
