/*
 * STAND-IN, not the real thing: the secondary screen of the component service app, keeping in
 * memory what a device's screen would show. A done command returns 0.
 */
package com.tordedex.component_service

import android.os.SystemClock
import android.view.MotionEvent
import com.tordedex.component_client.data.secondaryScreen.ClickableArea
import com.tordedex.component_client.data.secondaryScreen.PicRect
import com.tordedex.component_client.secondaryScreen.IBtnClickListenerBinder
import com.tordedex.component_client.secondaryScreen.IShowCallbackBinder
import com.tordedex.component_client.secondaryScreen.ISubScreenTouchListenerBinder
import com.tordedex.component_client.secondaryScreen.IViceScreenBinder
import java.io.ByteArrayOutputStream

class ViceScreen(private val width: Int = 1280, private val height: Int = 800) : IViceScreenBinder.Stub() {
    /**
     * What the screen shows now: a picture or video path, a slideshow (paths to interval),
     * "wallpaper", or the PNG bytes received through showView.
     */
    @Volatile var shown: Any? = null
    private var powerOn = true
    private var brightness = 50
    var bootLogo: String? = null
    private val touchListeners = mutableListOf<ISubScreenTouchListenerBinder>()

    // The transfer of showView
    private var taskId: String? = null
    private var size = 0
    private var nextIndex = 0
    private var deadline = 0L
    private val received = ByteArrayOutputStream()
    private var areas: List<ClickableArea> = emptyList()
    private var callback: IShowCallbackBinder? = null
    private var clickListener: IBtnClickListenerBinder? = null

    override fun showPic(picPath: String): Int = 0.also { shown = picPath }

    override fun showPicList(picPathList: List<String>, intervalSeconds: Int): Int =
        0.also { shown = picPathList.toList() to intervalSeconds }

    override fun showVideo(videoPath: String): Int = 0.also { shown = videoPath }

    override fun power(on: Boolean): Int = 0.also { powerOn = on }

    override fun getPowerOnStatus(): Int = if (powerOn) 1 else 0

    override fun setBrightness(value: Int): Int = 0.also { brightness = value }

    override fun getBrightness(): Int = brightness

    override fun setBootLogo(filePath: String): Int = 0.also { bootLogo = filePath }

    override fun getScreenResolution(): IntArray = intArrayOf(width, height)

    override fun showWallpaper(): Int = 0.also { shown = "wallpaper" }

    @Synchronized
    override fun registerSubScreenTouchListener(listener: ISubScreenTouchListenerBinder): Int {
        if (listener !in touchListeners) touchListeners.add(listener)
        return 0
    }

    @Synchronized
    override fun unregisterSubScreenTouchListener(listener: ISubScreenTouchListenerBinder): Int =
        0.also { touchListeners.remove(listener) }

    @Synchronized
    override fun showView(
        size: Int, timeout: Int, picRectList: List<PicRect>?, clickableAreaList: List<ClickableArea>?,
        callback: IShowCallbackBinder?, clickListener: IBtnClickListenerBinder?, taskId: String
    ) {
        this.taskId = taskId
        this.size = size
        nextIndex = 0
        deadline = SystemClock.uptimeMillis() + timeout * 1000L
        received.reset()
        areas = clickableAreaList?.toList() ?: emptyList()
        this.callback = callback
        this.clickListener = clickListener
    }

    @Synchronized
    override fun sendChunk(chunk: ByteArray, name: String) {
        val id = taskId ?: return
        if (name != "$nextIndex-$id") return
        if (SystemClock.uptimeMillis() > deadline) {
            taskId = null
            callback?.onFailure(-20001, "Transmission timeout")
            return
        }
        received.write(chunk)
        nextIndex++
        if (received.size() >= size) {
            taskId = null
            shown = received.toByteArray()
            callback?.onSuccess()
        }
    }

    /** A touch at (x, y) on the shown View: the first clickable area there is clicked. */
    fun tap(x: Int, y: Int) {
        val area = synchronized(this) { areas.firstOrNull { it.rect.contains(x, y) } } ?: return
        clickListener?.onClick(area.hashCode)
    }

    /** A touch event on the secondary screen, handed to each registered listener. */
    fun touch(event: MotionEvent) {
        synchronized(this) { touchListeners.toList() }.forEach { it.onTouchEvent(event) }
    }
}
