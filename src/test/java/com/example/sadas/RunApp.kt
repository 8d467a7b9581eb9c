package com.example.sadas

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * "Run the app": `./run-app.sh [ActivityClass] [id,id...]` (not matched by Surefire's *Test
 * pattern, so plain `mvn test` skips it). Starts the back-end replacement, then the launcher
 * activity or the one named in -Dactivity, clicks the views named in -Dclicks, prints the view
 * tree and writes target/screenshots/<Activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class RunApp {
    @Test
    fun run() {
        startServer()
        // Robolectric's MediaPlayer knows no media: every served audio/video plays as ten minutes long.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        val ctx = RuntimeEnvironment.getApplication()
        val name = System.getProperty("activity").orEmpty()
        val launch: Intent = if (name.isEmpty()) {
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: error("no LAUNCHER activity in the manifest")
        } else {
            val activities = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_ACTIVITIES).activities
            val info = activities.firstOrNull { it.name.substringAfterLast('.') == name || it.name == name }
                ?: error("no activity $name in the manifest")
            Intent().setClassName(ctx, info.name)
        }
        // -Dextras=key=value[,key=value...]: string extras for the started activity
        System.getProperty("extras").orEmpty().split(',').filter { '=' in it }.forEach { launch.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(cls, launch)
        // Android applies the manifest's screenOrientation; Robolectric leaves it unspecified.
        controller.get().requestedOrientation = ctx.packageManager.getActivityInfo(launch.component!!, 0).screenOrientation
        var activity: Activity = controller.setup().get()
        // A launcher that hands over and finishes (SplashActivity -> MainActivity) is followed.
        while (activity.isFinishing) {
            val next = shadowOf(activity).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<out Activity>, next).setup().get()
        }
        settle()
        System.getProperty("clicks").orEmpty().split(',').filter { it.isNotBlank() }.forEach { id ->
            val resId = activity.resources.getIdentifier(id, "id", activity.packageName)
            activity.requireViewById<View>(resId).performClick()
            settle()
            println("clicked @id/$id")
        }
        val root = activity.window.decorView
        println(dump(root))
        val out = File("target/screenshots/${activity.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath} (${bmp.width}x${bmp.height})")
    }

    /** Lets network answers arrive for two seconds. */
    private fun settle() {
        val end = System.currentTimeMillis() + 2000
        waitUntil { System.currentTimeMillis() > end }
    }

    private fun dump(v: View, depth: Int = 0): String = buildString {
        val id = if (v.id != View.NO_ID && (v.id ushr 24) != 0) runCatching { "@id/" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        val vis = when (v.visibility) { View.GONE -> " GONE"; View.INVISIBLE -> " INVISIBLE"; else -> "" }
        append("  ".repeat(depth)).append(v.javaClass.simpleName).append(' ').append(id).append(text)
            .append(" [${v.left},${v.top} ${v.width}x${v.height}]").append(vis).append('\n')
        if (v is ViewGroup) for (i in 0 until v.childCount) append(dump(v.getChildAt(i), depth + 1))
    }
}
