/*
 * Sets the app's locale from the stored language choice before anything else shows text, then
 * opens MainActivity and closes itself. A flag in the intent also reports a language switch.
 */
package com.example.sadas.ui.splash

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.sadas.main.MainActivity
import com.example.sadas.report_data.ReportDataHelper
import com.example.sadas.report_data.entity.ClickReportData
import com.example.sadas.store.isUy
import java.util.Locale

/** The launcher: applies the stored language, then opens the main page. */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uyghur when isUy() is true, otherwise Simplified Chinese.
        val locale = if (isUy()) Locale("ug") else Locale.SIMPLIFIED_CHINESE
        Locale.setDefault(locale)
        // Updates the application's resources, so the pages started after this one load strings in
        // the chosen locale; this must come before MainActivity starts.
        application.resources.run { updateConfiguration(Configuration(configuration).apply { setLocale(locale) }, displayMetrics) }
        // The event is reported only when the intent carries the flag set to true.
        if (intent.getBooleanExtra("isReportEventLaSwitching", false)) ReportDataHelper.reportEvent("eventClick", ClickReportData("切换语言"))
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
