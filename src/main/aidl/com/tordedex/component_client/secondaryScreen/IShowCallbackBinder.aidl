package com.tordedex.component_client.secondaryScreen;

interface IShowCallbackBinder {
    void onSuccess();
    void onFailure(int errorCode, String msg);
}
