package com.tordedex.component.secondaryScreen

/**
 * The outcome of ISecondaryScreen.show, heard on the main thread.
 */
interface IResultCallback {
    fun onSuccess()

    fun onFailure(code: Int, msg: String)
}
