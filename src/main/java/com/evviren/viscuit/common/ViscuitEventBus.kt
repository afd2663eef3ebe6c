/*
 * Broadcasts ViscuitEvent values over one process-wide shared flow. Each event is wrapped in an
 * android Message that carries its ordinal in what and any payload in obj.
 */
package com.evviren.viscuit.common

import android.os.Message
import com.evviren.viscuit.util.LogUtil
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter

object ViscuitEventBus {
    private object HOLDER {
        val instance = ViscuitEventBus
    }
    @Synchronized fun get(): ViscuitEventBus { return HOLDER.instance }

    /**
     * The flow has no replay and no buffer. Messages emitted while nobody collects are lost, and
     * emit suspends until every active subscriber has taken the message.
     */
    private val mEvents = MutableSharedFlow<Message>()
    private val mFlow: SharedFlow<Message> = mEvents.asSharedFlow()

    suspend fun emitEvent(event: ViscuitEvent) {
        var msg = Message()
        msg.what = event.ordinal
        LogUtil.d("emit event=$event")
        mEvents.emit(msg)
    }

    suspend fun emitEvent(event: ViscuitEvent, param: Any) {
        var msg = Message()
        msg.what = event.ordinal
        msg.obj = param
        LogUtil.d("emit event=$event,param=$param")
        mEvents.emit(msg)
    }

    // Events are matched by their ordinal, carried in Message.what
    suspend fun subscribeEvent(event: ViscuitEvent, onEvent: (Any?) -> Unit) {
        // Collecting a shared flow never completes, so this call suspends until the calling
        // coroutine is cancelled.
        mFlow.filter { it.what == event.ordinal }.collectLatest { mesg -> onEvent(mesg.obj)  }
    }
}
