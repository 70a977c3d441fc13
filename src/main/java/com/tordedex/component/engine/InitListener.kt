package com.tordedex.component.engine

/**
 * Hears 0 with an empty message once connected, otherwise an error code and its reason.
 */
interface InitListener {
    fun onResult(code: Int, msg: String)
}
