// Stand-in for LoadSir (com.kingja.loadsir), which no registry serves: only what the app calls.
package com.kingja.loadsir.core

import com.kingja.loadsir.callback.Callback

/** A set of page states that can be laid over a view with [register]. */
class LoadSir private constructor(private val callbacks: List<Callback>) {

    fun register(target: Any, onReloadListener: Callback.OnReloadListener): LoadService<Any> =
        LoadService(target as android.view.View, callbacks, onReloadListener)

    class Builder {
        private val callbacks = mutableListOf<Callback>()

        fun addCallback(callback: Callback) = apply { callbacks += callback }

        fun build() = LoadSir(callbacks)
    }
}
