/*
 * Forwards a nullable push-message callback, null included, unchanged to offPushMessage, which
 * alone decides what null means.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniPush.OnPushMessageCallbackResult
import uts.sdk.modules.DCloudUniPush.offPushMessage

internal object UniPushOffPushMessage : (((result: OnPushMessageCallbackResult) -> Unit)?) -> Unit {
    override fun invoke(callback: ((result: OnPushMessageCallbackResult) -> Unit)?) {
        offPushMessage(callback)
    }
}
