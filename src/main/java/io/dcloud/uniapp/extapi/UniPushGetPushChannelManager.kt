/*
 * Singleton function value delegating to getPushChannelManager; each invocation calls it again
 * rather than caching a manager.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniPush.ChannelManager
import uts.sdk.modules.DCloudUniPush.getPushChannelManager

internal object UniPushGetPushChannelManager : () -> ChannelManager {
    override fun invoke(): ChannelManager {
        return getPushChannelManager()
    }
}
