package com.tordedex.component_client;

import com.tordedex.component_client.keyboard.IKeyboardBinder;
import com.tordedex.component_client.secondaryScreen.IViceScreenBinder;

interface IComponentEngineBinder {
    IViceScreenBinder getViceScreenBinder();
    IKeyboardBinder getKeyboardBinder();
}
