package com.tordedex.component_client

import android.os.Handler
import android.os.Looper

/**
 * Created on first use, always bound to the main looper.
 */
internal val mainThreadHandler: Handler by lazy {
    Handler(Looper.getMainLooper())
}

// Returns true when the caller is not on the main looper.
internal fun isNotMainThread(): Boolean = Looper.myLooper() != Looper.getMainLooper()

/**
 * Posts the block from other threads, otherwise runs it inline.
 */
internal fun mainThread(block: () -> Unit) {
    if (isNotMainThread()) {
        mainThreadHandler.post { block() }
    } else {
        block()
    }
}

/**
 * Always posts; Handler returns false when the looper is exiting.
 */
internal fun mainThread(delayMillis: Long, block: () -> Unit): Boolean {
    return mainThreadHandler.postDelayed({ block() }, delayMillis)
}
