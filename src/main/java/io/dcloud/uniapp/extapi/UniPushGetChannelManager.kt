/*
 * Singleton function value that returns the ChannelManager from getChannelManager on each call,
 * without caching.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniPush.ChannelManager
import uts.sdk.modules.DCloudUniPush.getChannelManager

internal object UniPushGetChannelManager : () -> ChannelManager {
    override fun invoke(): ChannelManager {
        return getChannelManager()
    }
}
