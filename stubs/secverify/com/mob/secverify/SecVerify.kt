// Stand-in for MobTech SecVerify (com.mob.secverify), the carrier one-tap login SDK: pre-verify succeeds;
// verify opens a plain auth page for this install's SIM number that hosts the app's LoginAdapter; its
// login button hands back a token that carries the number (the back-end replacement reads it).
package com.mob.secverify

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.mob.secverify.common.exception.VerifyException
import com.mob.secverify.datatype.VerifyResult
import com.mob.secverify.ui.component.LoginAdapter
import com.mob.secverify.ui.component.OAuthPageActivity
import kotlin.random.Random

object SecVerify {
    internal var adapterClass: Class<out LoginAdapter>? = null
    internal var callback: VerifyCallback? = null
    internal var autoFinish = false
    internal var page: Activity? = null

    /** Pre-verify answers at once here, so no time-out can pass. */
    fun setTimeOut(timeout: Int) {}

    fun autoFinishOAuthPage(auto: Boolean) {
        autoFinish = auto
    }

    /** The auth page is plain; only the adapter skins it. */
    fun setUiSettings(settings: Any?) {}

    fun setLandUiSettings(settings: Any?) {}

    fun setAdapterClass(cls: Class<out LoginAdapter>) {
        adapterClass = cls
    }

    fun preVerify(callback: PreVerifyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onComplete(null) }
    }

    fun verify(callback: VerifyCallback) {
        this.callback = callback
        app.startActivity(Intent(app, OAuthPageActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun finishOAuthPage() {
        page?.finish()
        page = null
    }

    private val app: Application
        get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application

    /** This install's SIM number, drawn once. */
    internal val phone: String
        get() {
            val sp = app.getSharedPreferences("secverify_sim", Context.MODE_PRIVATE)
            return sp.getString("number", null) ?: ("139" + (1..8).joinToString("") { Random.nextInt(10).toString() })
                .also { sp.edit().putString("number", it).apply() }
        }

    internal const val OPERATOR = "CMCC"

    internal fun complete() {
        val cb = callback
        if (autoFinish) finishOAuthPage()
        cb?.onComplete(VerifyResult(java.util.UUID.randomUUID().toString(), "sv-$phone", OPERATOR))
    }
}

abstract class PreVerifyCallback {
    abstract fun onComplete(data: Void?)
    abstract fun onFailure(e: VerifyException?)
}

abstract class VerifyCallback {
    abstract fun onOtherLogin()
    abstract fun onUserCanceled()
    abstract fun onFailure(e: VerifyException?)
    abstract fun onComplete(result: VerifyResult)
}
