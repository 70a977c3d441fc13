/*
 * Checks SecondaryScreenManager against the ViceScreen that the service exposes. Before each test
 * it installs the service, starts ComponentEngine, drains the main looper and takes the manager;
 * after each test it calls deInit. The Int commands are checked for their codes and for what the
 * device then holds in shown, bootLogo, power and brightness. The show tests wait in awaitResult
 * for outcomes recorded into results. They cover refusals, a show replaced while running, a chunk
 * timeout, taps routed back to the original button, and touch events.
 */
package com.tordedex.component_client.secondaryScreen

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import com.tordedex.component.engine.InitListener
import com.tordedex.component.secondaryScreen.IResultCallback
import com.tordedex.component.secondaryScreen.ISecondaryScreen
import com.tordedex.component.secondaryScreen.ISubScreenTouchListener
import com.tordedex.component.secondaryScreen.PicData
import com.tordedex.component_client.ComponentEngine
import com.tordedex.component_service.ServiceHost
import com.tordedex.component_service.ViceScreen
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SecondaryScreenManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: ViceScreen
    private lateinit var screen: ISecondaryScreen
    private val results = mutableListOf<Pair<Int, String>>()
    private val callback = recorder(results)

    /**
     * Records success as (0, "") so that one list keeps both kinds of outcome in the order they
     * arrived.
     */
    private fun recorder(into: MutableList<Pair<Int, String>>) = object : IResultCallback {
        override fun onSuccess() {
            into.add(0 to "")
        }

        override fun onFailure(code: Int, msg: String) {
            into.add(code to msg)
        }
    }

    @Before
    fun connect() {
        device = ServiceHost.install()
        ComponentEngine.init(app, object : InitListener {
            override fun onResult(code: Int, msg: String) = Unit
        })
        shadowOf(Looper.getMainLooper()).idle()
        screen = ComponentEngine.getSecondaryScreenManager()!!
    }

    @After
    fun tearDown() = ComponentEngine.deInit()

    /**
     * Writes a single byte. Such a file passes the checks below, so those checks read existence
     * and extension, not content.
     */
    private fun file(name: String) = File(app.filesDir, name).apply { writeBytes(byteArrayOf(1)) }.path

    /** A laid-out 200x100 view with a clickable button at (50, 20)-(150, 60) inside a frame. */
    private fun laidOutView(onClick: () -> Unit): View {
        val button = Button(app).apply { setOnClickListener { onClick() } }
        val root = FrameLayout(app).apply { addView(button, FrameLayout.LayoutParams(100, 40)) }
        root.measure(
            View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, 200, 100)
        // Places the button again at (50, 20)-(150, 60), after the frame's layout had put it at
        // the top left; taps are matched against this rect.
        button.layout(50, 20, 150, 60)
        return root
    }

    /**
     * Polls for up to ten seconds, because the show result reaches the main looper from another
     * thread and may come after a single idle.
     */
    private fun awaitResult() {
        val end = System.currentTimeMillis() + 10_000
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun showPicShowsAnExistingPicture() {
        val path = file("a.png")
        assertEquals(0, screen.showPic(path))
        assertEquals(path, device.shown)
    }

    @Test
    fun resourceChecks() {
        assertEquals(-10002, screen.showPic(app.filesDir.path + "/missing.png"))
        assertEquals(-10002, screen.showPic(file("a.txt")))
        assertEquals(0, screen.showPic(file("upper.JPG")))
        assertEquals(-10002, screen.showPic("res://drawable/not_in_app.png"))
        assertEquals(-10002, screen.showVideo(file("b.avi")))
        assertEquals(-10002, screen.setBootLogo(file("c.gif")))
        // A refused command never reaches the device, so bootLogo stays null.
        assertNull(device.bootLogo)
    }

    @Test
    fun guardsReportVersionMismatchAndNotConnected() {
        // The installed version is read again when showPic is called, not only at init. After
        // 1.6.0 is back and deInit has run, the same manager answers -10001 and
        // getScreenResolution gives null.
        ServiceHost.installPackage("2.0.0")
        assertEquals(-10004, screen.showPic(file("a.png")))
        ServiceHost.installPackage("1.6.0")
        ComponentEngine.deInit()
        assertEquals(-10001, screen.showPic(file("a.png")))
        assertNull(screen.getScreenResolution())
    }

    @Test
    fun slideshowNeedsValidPathsAndAPositiveInterval() {
        val paths = arrayListOf(file("a.png"), file("b.jpeg"))
        assertEquals(0, screen.showPic(paths, 3))
        // The device stores the slideshow as the pair of paths and interval.
        assertEquals(paths to 3, device.shown)
        assertEquals(-10002, screen.showPic(paths, 0))
        assertEquals(-10002, screen.showPic(arrayListOf(file("a.png"), "/missing.png"), 3))
    }

    @Test
    fun showVideoShowsAnMp4() {
        val path = file("v.mp4")
        assertEquals(0, screen.showVideo(path))
        assertEquals(path, device.shown)
    }

    @Test
    fun powerOffAndOn() {
        assertEquals(0, screen.power(false))
        assertEquals(0, screen.getPowerOnStatus())
        assertEquals(0, screen.power(true))
        assertEquals(1, screen.getPowerOnStatus())
    }

    @Test
    fun brightnessIsSetWithinZeroToHundred() {
        assertEquals(0, screen.setBrightness(0))
        assertEquals(0, screen.getBrightness())
        assertEquals(0, screen.setBrightness(100))
        assertEquals(100, screen.getBrightness())
        // Values outside 0..100 are refused before they reach the device, so the last set value,
        // 100, remains.
        assertEquals(-10002, screen.setBrightness(-1))
        assertEquals(-10002, screen.setBrightness(101))
        assertEquals(100, screen.getBrightness())
    }

    @Test
    fun bootLogoIsSet() {
        val path = file("logo.bmp")
        assertEquals(0, screen.setBootLogo(path))
        assertEquals(path, device.bootLogo)
    }

    @Test
    fun screenResolutionIsTheDevicesSize() {
        // The device's default is 1280x800, passed through unchanged.
        assertArrayEquals(device.getScreenResolution(), screen.getScreenResolution())
    }

    @Test
    fun showWallpaper() {
        assertEquals(0, screen.showWallpaper())
        assertEquals("wallpaper", device.shown)
    }

    @Test
    fun showSendsTheRenderedViewAsPng() {
        val view = laidOutView {}
        // The overlay PicData points at an existing file, so the show goes ahead; the bytes the
        // device receives start with the four-byte PNG signature.
        screen.show(view, arrayListOf(PicData(0, 0, 10, 10, file("a.png"))), callback)
        // The send has finished before the main looper runs the result.
        Thread.sleep(300)
        awaitResult()
        assertEquals(listOf(0 to ""), results)
        val png = device.shown as ByteArray
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), png.copyOf(4))
    }

    @Test
    fun showRefusesAViewNotLaidOutAndAMissingPicture() {
        screen.show(Button(app), callback)
        val view = laidOutView {}
        screen.show(view, arrayListOf(PicData(0, 0, 10, 10, "/missing.png")), callback)
        shadowOf(Looper.getMainLooper()).idle()
        // The unmeasured Button fails with -10003 and the missing overlay picture with -10002.
        // Both answers arrive after one idle of the main looper, in call order.
        assertEquals(listOf(-10003, -10002), results.map { it.first })
    }

    @Test
    fun aReplacedShowHearsItsCancellationOnItsOwnCallback() {
        val first = mutableListOf<Pair<Int, String>>()
        // Holding the device keeps the first task in showView until the second show has begun.
        synchronized(device) {
            screen.show(laidOutView {}, recorder(first))
            Thread.sleep(200)
            SystemClock.sleep(1)
            screen.show(laidOutView {}, callback)
        }
        awaitResult()
        // The replaced show hears -20005 on its own recorder, and only the second show's success
        // reaches results.
        assertEquals(listOf(-20005), first.map { it.first })
        assertEquals(listOf(0 to ""), results)
    }

    @Test
    fun aTimeoutReportedForTheLastChunkReachesTheCallback() {
        // Passes every binder call through to device but holds each chunk for six seconds on the
        // Robolectric clock. The deadline ViceScreen set in showView therefore passes, and
        // sendChunk reports -20001 to the show's callback.
        val late = object : IViceScreenBinder by device {
            override fun sendChunk(chunk: ByteArray, name: String) {
                SystemClock.sleep(6_000)
                device.sendChunk(chunk, name)
            }
        }
        // Built directly on the wrapper, outside ComponentEngine, so only this manager sees the
        // delay.
        SecondaryScreenManager(late).show(laidOutView {}, callback)
        awaitResult()
        assertEquals(listOf(-20001), results.map { it.first })
    }

    @Test
    fun tapOnTheShownButtonClicksTheOriginalView() {
        var clicks = 0
        val view = laidOutView { clicks++ }
        screen.show(view, callback)
        awaitResult()
        // (10, 10) lies outside the button's area and clicks nothing. (60, 30) lies inside (50,
        // 20)-(150, 60), so the device sends that area's hashCode and the original button's
        // listener runs once.
        device.tap(10, 10)
        assertEquals(0, clicks)
        device.tap(60, 30)
        assertEquals(1, clicks)
    }

    @Test
    fun touchEventsReachTheListenerUntilUnregistered() {
        val events = mutableListOf<MotionEvent?>()
        assertEquals(0, screen.registerSubScreenTouchListener(object : ISubScreenTouchListener {
            override fun onTouchEvent(motionEvent: MotionEvent?) {
                events.add(motionEvent)
            }
        }))
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 2f, 0)
        // The listener is called before touch returns, so the list can be checked right away.
        device.touch(event)
        assertEquals(listOf(event), events)
        assertEquals(0, screen.unregisterSubScreenTouchListener())
        // After unregistering, this touch reaches no listener and the count stays at 1.
        device.touch(event)
        assertEquals(1, events.size)
    }
}
