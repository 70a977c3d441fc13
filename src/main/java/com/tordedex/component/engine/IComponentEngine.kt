package com.tordedex.component.engine

import android.content.Context
import com.tordedex.component.keyboard.IKeyboard
import com.tordedex.component.secondaryScreen.ISecondaryScreen

/**
 * Entry point of the SDK: binds to the component service and hands out its managers.
 */
interface IComponentEngine {
    fun init(application: Context?, callback: InitListener?)

    fun deInit()

    fun getSecondaryScreenManager(): ISecondaryScreen?

    fun getKeyboardManager(): IKeyboard?
}
