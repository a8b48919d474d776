/*
 * A process-wide broadcast of action and tag strings to registered lambdas.
 */
package com.garbelix.operations.utils

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Delivers an action with its tag to every registered listener.
 */
object EventHub {
    /**
     * Copy-on-write lets a listener unregister while an event is being delivered, as a finishing
     * panel does, without a ConcurrentModificationException. Removal matches the same lambda
     * instance.
     */
    private val listeners = CopyOnWriteArrayList<(String, String) -> Unit>()

    fun register(listener: (String, String) -> Unit) {
        listeners.add(listener)
    }

    fun unregister(listener: (String, String) -> Unit) {
        listeners.remove(listener)
    }

    fun postEvent(action: String, tag: String) {
        // Runs on the posting thread; a listener removed during delivery still receives the
        // current event.
        listeners.forEach { it(action, tag) }
    }
}
