package com.tordedex.component.secondaryScreen

import android.view.MotionEvent

/**
 * Hears the touch events of the secondary screen.
 */
interface ISubScreenTouchListener {
    fun onTouchEvent(motionEvent: MotionEvent?)
}
