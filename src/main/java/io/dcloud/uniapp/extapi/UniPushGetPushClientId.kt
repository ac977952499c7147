/*
 * Singleton function value that hands the options unchanged to getPushClientId and returns nothing
 * itself.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniPush.GetPushClientIdOptions
import uts.sdk.modules.DCloudUniPush.getPushClientId

internal object UniPushGetPushClientId : (GetPushClientIdOptions) -> Unit {
    override fun invoke(opts: GetPushClientIdOptions) {
        getPushClientId(opts)
    }
}
