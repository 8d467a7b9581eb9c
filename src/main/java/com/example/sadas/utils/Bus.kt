/*
 * Observes LiveEventBus events by key. The value's class comes from the reified type, and
 * observation is tied to the owner's lifecycle.
 */
package com.example.sadas.utils

import androidx.lifecycle.LifecycleOwner
import com.jeremyliao.liveeventbus.LiveEventBus

/** LiveEventBus by the value's type. */
object Bus {
    inline fun <reified T> observe(key: String, owner: LifecycleOwner, noinline block: (T) -> Unit) =
        LiveEventBus.get(key, T::class.java).observe(owner) { block(it) }
}
