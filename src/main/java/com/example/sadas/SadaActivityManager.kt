package com.example.sadas

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.example.sadas.main.MainActivity

/**
 * The stack of open activities, newest last. The top one is the activity being created or
 * resumed most recently, so a page inflated while an activity is being created uses that activity.
 */
object SadaActivityManager : Application.ActivityLifecycleCallbacks {

    private val activityList = mutableListOf<Activity>()

    val topActivity: FragmentActivity?
        get() = activityList.lastOrNull { it is FragmentActivity && !it.isFinishing } as? FragmentActivity

    fun getMainActivity(): Activity? =
        activityList.firstOrNull { it is MainActivity }

    /** Closes every audio-book play page. */
    fun finishAllPlayActivity() = finishWhere { it.javaClass.simpleName == "PlayActivity" }

    /** Closes the audio-book pages: the play pages and the pages opened from them. */
    fun finishPlayAndAudioDetailsActivity() = finishWhere { it.javaClass.name.startsWith("com.example.sadas.a_audio_book.") }

    private fun finishWhere(test: (Activity) -> Boolean) = activityList.filter(test).forEach { it.finish() }

    fun removeActivity(activity: FragmentActivity?) {
        activity?.let { activityList.remove(it) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityList.remove(activity)
        activityList.add(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        // The resumed activity moves to the top of the stack.
        if (activityList.remove(activity)) activityList.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activityList.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
