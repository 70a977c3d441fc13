/*
 * Checks the lifecycle of ComponentEngine against ServiceHost. A good init binds once and reports
 * 0 with an empty message, while a missing or too old service and a null context report errors
 * without binding. The managers stay null until the main looper runs the connection, then stay the
 * same instance. deInit unbinds and drops them, and a lost connection reports -1 and yields new
 * managers on the next init. All results go through one listener into results; the init helper
 * drains the main looper so the connection callback has run before any assertion.
 */
package com.tordedex.component_client

import android.os.Looper
import com.tordedex.component.engine.InitListener
import com.tordedex.component_client.keyboard.KeyboardManager
import com.tordedex.component_client.secondaryScreen.SecondaryScreenManager
import com.tordedex.component_service.ServiceHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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

    private fun init() {
        ComponentEngine.init(app, listener)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun tearDown() = ComponentEngine.deInit()

    @Test
    fun initBindsTheServiceAndReportsSuccess() {
        ServiceHost.install("1.6.0")
        init()
        assertEquals(listOf(0 to ""), results)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun initWithoutACompatibleServiceOrContextFailsWithoutBinding() {
        // No package is installed yet, so this init fails. The next one sees 1.5.9, below the
        // SDK's 1.6.0, and fails with the same -10004; neither one binds.
        init()
        ServiceHost.install("1.5.9")
        init()
        assertEquals(listOf(-10004, -10004), results.map { it.first })
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        results.clear()
        // A null context is answered at once, with no idle needed.
        ComponentEngine.init(null, listener)
        assertEquals(listOf(-1 to "application is null."), results)
    }

    @Test
    fun managersAreNullBeforeConnectionThenCached() {
        ServiceHost.install()
        // No idle follows this init, so the connection callback has not run and both getters
        // return null.
        ComponentEngine.init(app, listener)
        assertNull(ComponentEngine.getSecondaryScreenManager())
        assertNull(ComponentEngine.getKeyboardManager())
        shadowOf(Looper.getMainLooper()).idle()
        val screen = ComponentEngine.getSecondaryScreenManager()
        assertTrue(screen is SecondaryScreenManager)
        assertSame(screen, ComponentEngine.getSecondaryScreenManager())
        val keyboard = ComponentEngine.getKeyboardManager()
        assertTrue(keyboard is KeyboardManager)
        assertSame(keyboard, ComponentEngine.getKeyboardManager())
    }

    @Test
    fun deInitUnbindsAndDropsTheManagers() {
        ServiceHost.install()
        init()
        ComponentEngine.getSecondaryScreenManager()
        ComponentEngine.deInit()
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertNull(ComponentEngine.getSecondaryScreenManager())
        assertNull(ComponentEngine.getKeyboardManager())
    }

    @Test
    fun lostServiceDropsTheManagersAndANewConnectionBuildsNewOnes() {
        ServiceHost.install()
        init()
        val before = ComponentEngine.getSecondaryScreenManager()
        // Calls onServiceDisconnected on the single bound connection directly, as Android would
        // when the service process dies.
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(ServiceHost.COMPONENT_NAME)
        assertEquals(-1 to "SDK disconnect.", results.last())
        assertNull(ComponentEngine.getSecondaryScreenManager())
        init()
        val after = ComponentEngine.getSecondaryScreenManager()
        assertTrue(after != null)
        assertNotSame(before, after)
    }

    @Test
    fun versionRule() {
        assertTrue(Utils.isVersionCompatible("1.6.0", "1.6.0"))
        assertTrue(Utils.isVersionCompatible("1.6.0", "1.7.2"))
        // Accepted are an equal version and a higher minor with the same major (1.7.2). Rejected
        // are a lower version (1.5.9), a higher major (2.6.0), and strings that are empty or have
        // only one part.
        for (service in listOf("1.5.9", "2.6.0", "", "1")) {
            assertFalse(service, Utils.isVersionCompatible("1.6.0", service))
        }
        ServiceHost.installPackage("1.7.2")
        assertEquals("1.7.2", Utils.getVersionByPackageName(app, ServiceHost.PACKAGE_NAME))
        // A package that is not installed gives null rather than an exception.
        assertNull(Utils.getVersionByPackageName(app, "com.example.missing"))
    }
}
