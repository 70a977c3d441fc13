/*
 * Declares what an app can ask of the secondary screen: pictures, a slideshow, video, power,
 * brightness, boot logo, resolution, wallpaper and touch events. show renders a View and reports
 * through IResultCallback instead of returning an Int.
 */
package com.tordedex.component.secondaryScreen

import android.view.View

/**
 * The secondary screen of the device. Int results are 0 on success or an error code.
 */
interface ISecondaryScreen {
    fun showPic(picPath: String): Int

    /**
     * An interval of 0 or any path that fails the file checks is refused with -10002.
     */
    fun showPic(picPathList: ArrayList<String>, intervalSeconds: Int): Int

    fun showVideo(videoPath: String): Int

    fun power(on: Boolean): Int

    fun getPowerOnStatus(): Int

    fun setBrightness(value: Int): Int

    fun getBrightness(): Int

    fun setBootLogo(filePath: String): Int

    fun getScreenResolution(): IntArray?

    fun show(view: View, callback: IResultCallback?)

    fun show(view: View, picDataList: ArrayList<PicData>?, callback: IResultCallback?)

    fun showWallpaper(): Int

    fun registerSubScreenTouchListener(listener: ISubScreenTouchListener?): Int

    fun unregisterSubScreenTouchListener(): Int
}
