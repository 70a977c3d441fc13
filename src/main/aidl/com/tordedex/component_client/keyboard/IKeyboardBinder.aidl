package com.tordedex.component_client.keyboard;

interface IKeyboardBinder {
}
