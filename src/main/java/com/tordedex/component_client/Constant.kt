/*
 * Names the service package, and builds the bound service's class and action names from it.
 */
package com.tordedex.component_client

internal object Constant {
    internal const val SDK_SERVICE_PACKAGE_NAME = "com.tordedex.component_service"
    internal const val SDK_SERVICE_CLASS_NAME = "$SDK_SERVICE_PACKAGE_NAME.ComponentService"
    internal const val SDK_SERVICE_ACTION_NAME = "$SDK_SERVICE_PACKAGE_NAME.service"
}
