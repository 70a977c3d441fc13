/*
 * Runs the SDK end to end under Robolectric. It installs the service app at version 1.6.0, starts
 * ComponentEngine and drains the main looper until the listener answers. It then takes the
 * secondary screen manager and prints the results of showPic and the brightness calls. Next it
 * shows a laid-out 400x300 View with a clickable button and waits for its callback. It writes the
 * PNG bytes the screen received to target/secondary-screen.png, taps the button's centre on the
 * screen and calls deInit.
 */
package com.tordedex.component_client.example

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.tordedex.component.engine.InitListener
import com.tordedex.component.secondaryScreen.IResultCallback
import com.tordedex.component_client.ComponentEngine
import com.tordedex.component_service.ServiceHost
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * What an app does with the SDK, against the stand-in service app from stubs/:
 * mvn -q test -Dtest=SecondaryScreenExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SecondaryScreenExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val screen = ServiceHost.install("1.6.0")

        // Stays null until onResult runs on the main thread; idleUntil polls it.
        var initCode: Int? = null
        ComponentEngine.init(app, object : InitListener {
            override fun onResult(code: Int, msg: String) {
                initCode = code
                println("init: $code $msg")
            }
        })
        // The app's main thread runs the connection callback.
        idleUntil { initCode != null }
        // The manager is null while the service is not connected, for example after a failed
        // version check or when idleUntil gave up, and the run then stops.
        val secondaryScreen = ComponentEngine.getSecondaryScreenManager() ?: return

        // A real 64x64 PNG under filesDir gives showPic an existing file with a picture extension;
        // a missing path or another extension returns -10002.
        val picture = File(app.filesDir, "picture.png")
        picture.outputStream().use {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("showPic: ${secondaryScreen.showPic(picture.path)}")
        println("setBrightness(80): ${secondaryScreen.setBrightness(80)}, getBrightness: ${secondaryScreen.getBrightness()}")

        val button = Button(app).apply {
            text = "Pay"
            setOnClickListener { println("click: the button on the secondary screen was tapped") }
        }
        val view = LinearLayout(app).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(app).apply { text = "Total: 12.50" })
            addView(button)
        }
        // Exact specs and a layout at (0, 0) give the View a size; a View never laid out is
        // refused by show with -10003.
        val width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
        val height = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY)
        view.measure(width, height)
        view.layout(0, 0, 400, 300)

        var done = false
        secondaryScreen.show(view, object : IResultCallback {
            override fun onSuccess() {
                done = true
                println("show: onSuccess")
            }

            override fun onFailure(code: Int, msg: String) {
                done = true
                println("show: onFailure $code $msg")
            }
        })
        idleUntil { done }
        (screen.shown as? ByteArray)?.let {
            File("target/secondary-screen.png").writeBytes(it)
            println("the secondary screen shows ${it.size} PNG bytes, written to target/secondary-screen.png")
        }
        // The button's left and top are relative to the LinearLayout, which sits at (0, 0), so its
        // centre in the parent is also its place on the screen, and the tap runs its click
        // listener.
        screen.tap(button.left + button.width / 2, button.top + button.height / 2)
        ComponentEngine.deInit()
    }

    /**
     * Drains the main looper repeatedly, because a result can be posted after an idle() has
     * already returned. It gives up after five seconds without any error, so the caller must look
     * at its own state afterwards.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
