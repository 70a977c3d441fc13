package com.tordedex.component_client.keyboard

import com.tordedex.component.keyboard.IKeyboard

/**
 * Implements IKeyboard over IKeyboardBinder.
 */
class KeyboardManager(private val iBinder: IKeyboardBinder) : IKeyboard
