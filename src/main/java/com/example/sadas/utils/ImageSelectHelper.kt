package com.example.sadas.utils

import android.content.Context
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import java.io.File

/**
 * Picks a picture with the system picker for [activity] or [fragment] (build it as a field, before
 * the host is created). The chosen picture is copied into the cache and its path delivered.
 */
class ImageSelectHelper(activity: FragmentActivity?, fragment: Fragment?) {

    /** The local path of each picked picture. */
    val selectPicImagePath = MutableLiveData<String>()

    private val contextOf: () -> Context? = { activity ?: fragment?.context }

    private val launcher: ActivityResultLauncher<String> = run {
        val contract = ActivityResultContracts.GetContent()
        val callback: (Uri?) -> Unit = { uri -> uri?.let { copyToCache(it) } }
        activity?.registerForActivityResult(contract, callback)
            ?: fragment!!.registerForActivityResult(contract, callback)
    }

    fun doLaunchChoosePic() {
        launcher.launch("image/*")
    }

    private fun copyToCache(uri: Uri) {
        val context = contextOf() ?: return
        val file = File(context.cacheDir, "pick_${System.currentTimeMillis()}.jpg")
        context.contentResolver.openInputStream(uri)?.use { input ->
            file.outputStream().use { input.copyTo(it) }
        } ?: return
        selectPicImagePath.value = file.absolutePath
    }
}
