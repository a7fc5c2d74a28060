/*
 * Paces mesh messages. Callers append to a concurrent queue, and a chain of sendNext calls on the
 * main looper sends one message through BleMeshModelController, then reschedules itself until the
 * queue is empty. The running flag keeps a single chain alive at a time.
 */
package com.lanmenex.smartlife.blemesh

import android.os.Handler
import android.os.Looper
import com.talsarex.ble.mesh.base.core.message.MeshMessage
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Sends queued messages one after another, INTERVAL_MS apart, on the main looper.
 */
class BleOrderWorker private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private val queue = ConcurrentLinkedQueue<MeshMessage>()
    private var running = false

    companion object {
        private const val INTERVAL_MS = 200L

        val instance: BleOrderWorker
            get() = BleOrderWorkerHolder.instance
    }
    private object BleOrderWorkerHolder {
        val instance = BleOrderWorker()
    }

    fun queuingMessages(messages: List<MeshMessage>) {
        queue.addAll(messages)
        // A second chain running alongside the first would send two messages per interval.
        if (!running) {
            running = true
            // The first message goes out on the looper's next turn, without waiting INTERVAL_MS.
            handler.post(::sendNext)
        }
    }

    private fun sendNext() {
        val message = queue.poll()
        if (message == null) {
            // An empty queue ends the chain, and the next queuingMessages call starts a new one.
            // Three queued messages go out at about 0, 200 and 400 ms, and the call at about 600
            // ms ends here.
            running = false
            return
        }
        BleMeshModelController.instance.sendMessage(message)
        handler.postDelayed(::sendNext, INTERVAL_MS)
    }
}
