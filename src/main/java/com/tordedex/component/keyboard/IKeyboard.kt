package com.tordedex.component.keyboard

/**
 * The keyboard of the device, handed out by IComponentEngine.getKeyboardManager().
 */
interface IKeyboard
