package com.talvavex.vectrexmastery

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not part of the test suite (its name matches none of surefire's patterns): launches
 * MainActivity in a Robolectric sandbox, runs it for some seconds, saves target/app-screenshot.png.
 *   mvn test -Dtest=RunApp [-Dapp.seconds=3] [-Dapp.qualifiers=w800dp-h1280dp]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test fun run() {
        RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers") ?: "w411dp-h891dp")
        val seconds = (System.getProperty("app.seconds") ?: "3").toLong()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        repeat((seconds * 50).toInt()) { Thread.sleep(20); looper.idleFor(Duration.ofMillis(20)) }
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/app-screenshot.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("started MainActivity; screenshot ${out.absolutePath} ${bmp.width}x${bmp.height}")
    }
}
