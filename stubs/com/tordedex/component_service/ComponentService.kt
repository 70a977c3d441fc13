/*
 * STAND-IN, not the real thing: a plain replacement of the device's component service app
 * (com.tordedex.component_service), so that the SDK runs under Robolectric. It keeps the
 * secondary screen's state in memory and drives no hardware.
 */
package com.tordedex.component_service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.tordedex.component_client.IComponentEngineBinder
import com.tordedex.component_client.keyboard.IKeyboardBinder

class ComponentService : Service() {
    val screen = ViceScreen()
    private val keyboard = object : IKeyboardBinder.Stub() {}

    override fun onBind(intent: Intent?): IBinder = object : IComponentEngineBinder.Stub() {
        override fun getViceScreenBinder() = screen

        override fun getKeyboardBinder() = keyboard
    }
}
