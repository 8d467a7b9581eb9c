/*
 * Checks the server's version info and, when it is newer, shows itself with the version name, the
 * release notes and a button that opens the download page. checkUpdate fetches on a main-thread
 * coroutine, stores the three values in the arguments bundle and then shows the dialog. initView
 * reads those values back, so checkUpdate has to run before the dialog appears. The title, the box
 * and the option rows come from OptionsDialogFragment.
 */
package com.example.sadas.dialog

import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.example.sadas.R
import com.example.sadas.SadaApplication
import com.example.sadas.api.RetrofitClient
import com.example.sadas.ext.openBrowserWithUrl
import com.example.sadas.ext.showToast
import com.example.sadas.view.SadaTextView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** Offers the server's latest version; its button opens the download page. */
class UpdateDialogFragment : OptionsDialogFragment() {
    /**
     * Expects the three keys that checkUpdate puts into the arguments.
     */
    override fun initView() {
        val args = requireArguments()
        val context = requireContext()
        title(getString(R.string.new_version_text, args.getString(NAME_KEY)))
        box.addView(SadaTextView(context).apply { text = args.getString(CONTENT_KEY) })
        option(getString(R.string.update_now_text)) { context.openBrowserWithUrl(args.getString(URL_KEY)!!) }
        option(getString(R.string.cancel_text)) {}
    }

    /** Shows the offer when the server's version is newer than this app's; otherwise says this is the latest. */
    fun checkUpdate(fm: FragmentManager) {
        MainScope().launch {
            // A failed request or a null payload ends the check with nothing shown.
            val info = runCatching { RetrofitClient.API_SERVICE.getVersionInfo().apiData() }.getOrNull() ?: return@launch
            val app = SadaApplication.application
            @Suppress("DEPRECATION")
            if (info.versionCode <= app.packageManager.getPackageInfo(app.packageName, 0).versionCode) return@launch app.showToast(R.string.latest_version_text)
            // The download URL is the API base URL followed by the server's relative path.
            arguments = bundleOf(NAME_KEY to info.versionName, CONTENT_KEY to info.content, URL_KEY to RetrofitClient.baseUrl + info.url)
            // Showing after the manager has saved its state would commit a transaction after
            // onSaveInstanceState, which the fragment library rejects, so the dialog is skipped in
            // that case.
            if (!fm.isStateSaved) show(fm)
        }
    }

    companion object {
        private const val NAME_KEY = "version_name_key"
        private const val CONTENT_KEY = "version_content_key"
        private const val URL_KEY = "version_url_key"

        fun newInstance() = UpdateDialogFragment()
    }
}
