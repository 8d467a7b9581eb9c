/*
 * Keeps the application instance and an IWXAPI registered under R.string.wx_app_id in companion
 * fields, and registers SadaActivityManager so it receives every activity's lifecycle callbacks.
 */
package com.example.sadas

import android.app.Application
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class SadaApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
        registerActivityLifecycleCallbacks(SadaActivityManager)
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.wx_app_id), true).apply {
            registerApp(getString(R.string.wx_app_id))
        }
    }

    companion object {
        /**
         * Both fields are set in onCreate; reading either one earlier throws.
         */
        lateinit var application: SadaApplication
        lateinit var wxApi: IWXAPI
    }
}
