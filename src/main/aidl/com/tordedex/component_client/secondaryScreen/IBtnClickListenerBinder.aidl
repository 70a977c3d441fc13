package com.tordedex.component_client.secondaryScreen;

interface IBtnClickListenerBinder {
    void onClick(int clickViewHashCode);
}
