/*
 * STAND-IN, not the real thing: what Android does on a device for the component service app,
 * done for Robolectric. It installs the app's package with a version and routes bindService of
 * its ComponentService to the stand-in's binder.
 */
package com.tordedex.component_service

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object ServiceHost {
    const val PACKAGE_NAME = "com.tordedex.component_service"
    val COMPONENT_NAME = ComponentName(PACKAGE_NAME, "$PACKAGE_NAME.ComponentService")

    /** Installs the service app with this version, so that the SDK's version check reads it. */
    fun installPackage(versionName: String) {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        shadowOf(packageManager).installPackage(PackageInfo().also {
            it.packageName = PACKAGE_NAME
            it.versionName = versionName
        })
    }

    /** Installs the service app and lets it be bound; returns its screen. */
    fun install(versionName: String = "1.6.0"): ViceScreen {
        installPackage(versionName)
        val service = Robolectric.setupService(ComponentService::class.java)
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            COMPONENT_NAME, service.onBind(Intent())
        )
        return service.screen
    }
}
