package com.tordedex.component_client

import android.os.Looper
import com.tordedex.component.engine.InitListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComponentEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val results = mutableListOf<Pair<Int, String>>()
    private val listener = object : InitListener {
        override fun onResult(code: Int, msg: String) {
            results.add(code to msg)
        }
    }

    @After
    fun tearDown() = ComponentEngine.deInit()

    @Test
    fun initWithoutServiceAppReportsIncompatibleAndDoesNotBind() {
        ComponentEngine.init(app, listener)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(-10004, results.single().first)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }
}
