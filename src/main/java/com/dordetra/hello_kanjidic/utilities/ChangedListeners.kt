/*
 * A single shared registry, reached through changedListener, holding one callback per destination
 * and message. notifyListeners launches on MainScope each callback registered under that message,
 * passing a delivery counter kept per callback.
 */
package com.dordetra.hello_kanjidic.utilities

import android.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ChangedListeners private constructor() {

    private val TAG = "ChangedListeners"
    private val trace = true
    private val listenerLock = Object()
    /**
     * Outer key is the destination and inner key is the message; add replaces any earlier callback
     * for the same pair.
     */
    private val listeners = mutableMapOf<String,
            MutableMap<String, ListenerInfo>>()

    fun notifyListeners(message:String) {
        listeners.keys.forEach {
            val messages = listeners[it]!!
            if (messages[message] != null) {
                val listenerInfo = messages[message]!!
                synchronized(listenerLock) {
                    if (trace) Log.d(TAG, "trace:$message:$it:${listenerInfo.idx}")
                    MainScope().launch {
                        // idx is read and incremented when the coroutine runs, so the first
                        // delivery passes 0, then 1.
                        listenerInfo.listener(listenerInfo.idx++)
                    }
                }
            }
        }
    }

    /**
     * Removes every callback for the destination, but its empty entry stays in the map.
     */
    fun drop(destination:String) {
        listeners[destination]?.clear()
    }

    private data class ListenerInfo(
        val listener:(Int) -> Unit
    ) {
        var idx = 0
    }

    fun add(destination:String, message: String, listener:(Int)->Unit) {
        if (listeners[destination] == null) {
            listeners[destination] = mutableMapOf()
        }
        listeners[destination]!![message] = ListenerInfo(listener)
        Log.d(TAG, "$destination.$message.add:${listeners.size}")
    }

    companion object {
        private var _changedListener:ChangedListeners? = null
        val changedListener:ChangedListeners
            get() {
                _changedListener = _changedListener ?: ChangedListeners()
                return _changedListener!!
            }
    }
}
