/*
 * Reads and writes the private preferences file "sada_sp", picking the typed getter or setter from
 * the runtime type of the default or value.
 */
package com.example.sadas.utils

import android.content.Context
import com.example.sadas.SadaApplication

/**
 * A getter, so each call fetches the preferences from the application object, which must exist by
 * then.
 */
private val sp get() = SadaApplication.application.getSharedPreferences("sada_sp", Context.MODE_PRIVATE)

/** Reads [key]; the type of [default] says how it is stored. */
@Suppress("UNCHECKED_CAST")
fun <T> getSpValue(key: String, default: T): T = with(sp) {
    // Any other type throws, a null default included, since null matches no branch.
    when (default) {
        is Boolean -> getBoolean(key, default)
        is Int -> getInt(key, default)
        is Long -> getLong(key, default)
        is Float -> getFloat(key, default)
        is String -> getString(key, default)
        else -> throw IllegalArgumentException("unsupported preference type")
    } as T
}

fun <T> putSpValue(key: String, value: T) = with(sp.edit()) {
    when (value) {
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is String -> putString(key, value)
        else -> throw IllegalArgumentException("unsupported preference type")
    }
    // apply commits in memory at once and writes to disk in the background.
    apply()
}
