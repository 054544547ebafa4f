/*
 * Builds MainActivity from the launch intent through setup and drains the main looper so posted
 * work settles. It then prints every shown, non-blank text in tree order and draws the decor view
 * into an ARGB bitmap, saved as a PNG in the working directory.
 */
package com.dorretec.newmeter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.FileOutputStream

/**
 * The app's start under Robolectric (its host here): launches the launcher activity, prints the
 * texts the home screen shows and writes its picture to home.png. Run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // Gives every media source empty info; without registered info, the media-player shadow
        // fails when a source is set or prepared.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        FileOutputStream("home.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: home.png ${root.width}x${root.height}")
    }

    private fun printTexts(view: View) {
        // isShown is false for a hidden view or one under a hidden parent, so the whole branch is
        // skipped.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
