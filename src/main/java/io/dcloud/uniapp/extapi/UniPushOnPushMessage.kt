/*
 * Forwards a nullable push-message callback unchanged to onPushMessage; null is passed through
 * rather than rejected here.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniPush.OnPushMessageCallbackResult
import uts.sdk.modules.DCloudUniPush.onPushMessage

internal object UniPushOnPushMessage : (((result: OnPushMessageCallbackResult) -> Unit)?) -> Unit {
    override fun invoke(callback: ((result: OnPushMessageCallbackResult) -> Unit)?) {
        onPushMessage(callback)
    }
}
