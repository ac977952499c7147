/*
 * Forwards a badge number and optional BadgeOptions to setAppBadgeNumber; no range check or
 * rounding happens here.
 */
package io.dcloud.uniapp.extapi

import uts.sdk.modules.DCloudUniPush.BadgeOptions
import uts.sdk.modules.DCloudUniPush.setAppBadgeNumber

internal object UniPushSetAppBadgeNumber : (Number, BadgeOptions?) -> Unit {
    override fun invoke(number: Number, options: BadgeOptions?) {
        setAppBadgeNumber(number, options)
    }
}
