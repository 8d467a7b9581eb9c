/*
 * Builds the LoadSir page states and maps LoadContentStatus onto them. getLoadSir creates a new
 * builder with the loading, error, empty and not-logged-in callbacks on every call.
 * PageStates.register wraps a container using the default empty text, and show switches that
 * wrapped container to the view for a status.
 */
package com.example.sadas.loadsir

import android.view.View
import com.example.sadas.R
import com.example.sadas.ext.getStringCompat
import com.kingja.loadsir.callback.Callback
import com.kingja.loadsir.core.LoadService
import com.kingja.loadsir.core.LoadSir

/** The page states, with [emptyText] on the empty page. */
fun getLoadSir(emptyText: String): LoadSir = LoadSir.Builder()
    .addCallback(LoadingCallback())
    .addCallback(ErrorCallback())
    .addCallback(EmptyCallback(emptyText))
    .addCallback(NotLoginCallback())
    .build()

/** What the base screens use to show [LoadContentStatus] over their state container. */
object PageStates {

    // The empty text comes from the application's strings, because getStringCompat is called on a
    // null context.
    @JvmStatic
    fun register(container: View, onReload: Callback.OnReloadListener): LoadService<*> =
        getLoadSir(null.getStringCompat(R.string.page_empty_text)).register(container, onReload)

    @JvmStatic
    fun show(service: LoadService<*>, status: LoadContentStatus?) {
        // Both empty statuses show the same empty page with the same text. SUCCESS and null both
        // reveal the real content.
        when (status) {
            LoadContentStatus.DEFAULT_LOADING -> service.showCallback(LoadingCallback::class.java)
            LoadContentStatus.ERROR -> service.showCallback(ErrorCallback::class.java)
            LoadContentStatus.EMPTY, LoadContentStatus.EMPTY_NEED_GOTO_HOME -> service.showCallback(EmptyCallback::class.java)
            LoadContentStatus.NOT_LOGIN -> service.showCallback(NotLoginCallback::class.java)
            else -> service.showSuccess()
        }
    }
}
