/*
 * Exposes the module's createPushMessage as a singleton function value that forwards the options
 * unchanged.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniPush.CreatePushMessageOptions
import uts.sdk.modules.DCloudUniPush.createPushMessage

internal object UniPushCreatePushMessage : (CreatePushMessageOptions) -> Unit {
    override fun invoke(opts: CreatePushMessageOptions) {
        createPushMessage(opts)
    }
}
