// Stand-in for the push service's client SDK, whose server can't be had here: it registers this
// install locally with a generated client id, kept in the app's SharedPreferences.
package com.igexin.sdk

import android.content.Context
import java.util.UUID

class PushManager private constructor() {
    companion object {
        private val instance = PushManager()

        fun getInstance(): PushManager = instance
    }

    /**
     * Never null here; the real SDK returns null until registration completes.
     */
    fun getClientid(context: Context): String? {
        val preferences = context.getSharedPreferences("push_client", Context.MODE_PRIVATE)
        preferences.getString("clientid", null)?.let { return it }
        val clientId = UUID.randomUUID().toString().replace("-", "")
        preferences.edit().putString("clientid", clientId).apply()
        return clientId
    }
}
