package com.tordedex.component_client.secondaryScreen;

import android.view.MotionEvent;

interface ISubScreenTouchListenerBinder {
    void onTouchEvent(in MotionEvent motionEvent);
}
