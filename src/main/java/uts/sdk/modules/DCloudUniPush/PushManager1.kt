/*
 * Holds one process-wide list of push listeners plus a queue of clicks that came while no listener
 * was registered. The top-level functions reach the singleton. sendEvent hands each listener an
 * OnPushMessageCallbackResult with the type and the message's JSON. It does nothing when no
 * listener exists, so a click must be queued through addNeedExecClickMessage to survive until one
 * is added.
 */
package uts.sdk.modules.DCloudUniPush

import io.dcloud.uts.UTSJSONObject

class OnPushMessageCallbackResult(var type: String, var data: UTSJSONObject)

class PushManager1 private constructor() {
    companion object {
        private val instance = PushManager1()

        fun getInstance(): PushManager1 {
            return instance
        }
    }

    private val listeners = mutableListOf<(result: OnPushMessageCallbackResult) -> Unit>()

    // Clicks that came before any listener; each goes to the first listener added later.
    private val needExecClickMessages = mutableListOf<PushMessage>()

    fun addNeedExecClickMessage(pushMessage: PushMessage) {
        needExecClickMessages.add(pushMessage)
    }

    fun addListener(callback: (result: OnPushMessageCallbackResult) -> Unit) {
        listeners.add(callback)
        // The queue is copied and cleared before the calls. A callback that adds another listener
        // then finds an empty queue, and no click is delivered twice.
        val waiting = needExecClickMessages.toList()
        needExecClickMessages.clear()
        waiting.forEach { callback(OnPushMessageCallbackResult("click", it.getJsonObject())) }
    }

    fun removeListener(callback: ((result: OnPushMessageCallbackResult) -> Unit)?) {
        if (callback == null) {
            listeners.clear()
        } else {
            listeners.remove(callback)
        }
    }

    fun sendEvent(type: String, pushMessage: PushMessage) {
        if (listeners.isEmpty()) {
            return
        }
        // Takes the message out of the waiting queue, so a listener added later does not get it a
        // second time.
        needExecClickMessages.remove(pushMessage)
        // Iterates over a snapshot, so listeners that remove themselves during dispatch do not
        // break the loop.
        listeners.toList().forEach { it(OnPushMessageCallbackResult(type, pushMessage.getJsonObject())) }
    }
}

fun sendEvent(type: String, pushMessage: PushMessage) {
    PushManager1.getInstance().sendEvent(type, pushMessage)
}

fun onPushMessage(callback: ((result: OnPushMessageCallbackResult) -> Unit)?) {
    if (callback != null) {
        PushManager1.getInstance().addListener(callback)
    }
}

fun offPushMessage(callback: ((result: OnPushMessageCallbackResult) -> Unit)?) {
    PushManager1.getInstance().removeListener(callback)
}
