// Stand-in for the host runtime's Android bridge (io.dcloud.uts), which the host app provides and
// which can't be had here. Whoever plays the host sets the app id and context at start.
package io.dcloud.uts

import android.content.Context
import java.io.File

object UTSAndroid {
    private var appId = ""
    private var appContext: Context? = null

    fun setAppId(id: String) {
        appId = id
    }

    fun getAppId(): String = appId

    fun setAppContext(context: Context?) {
        appContext = context
    }

    fun getAppContext(): Context? = appContext

    /** A file:// prefix is dropped; an absolute path stays, a relative one is resolved under the app's files folder. */
    fun convert2AbsFullPath(path: String): String {
        val context = appContext
        val plainPath = path.removePrefix("file://")
        if (plainPath.isEmpty() || plainPath.startsWith("/") || context == null) {
            return plainPath
        }
        return File(context.filesDir, plainPath).path
    }

    fun `typeof`(value: Any?): String = when (value) {
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        else -> "object"
    }
}
