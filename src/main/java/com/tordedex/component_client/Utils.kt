/*
 * Checks whether the bound service is usable. verifyBinderStatus requires both a context and a
 * binder. isVersionCompatible compares this client's fixed version with the installed service
 * package's versionName. Both report failures through ComponentEngine.initCallBack as well as
 * returning false.
 */
package com.tordedex.component_client

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

class Utils private constructor() {
    companion object {
        /**
         * Collects every missing piece, so a single -1 result lists all of them, joined by
         * newlines.
         */
        fun verifyBinderStatus(): Boolean {
            val errorContent = ArrayList<String>()
            if (ComponentEngine.context == null)
                errorContent.add("Application context is null.")
            if (ComponentEngine.iSDKBinder == null)
                errorContent.add("Service is disconnect.")

            if (errorContent.isNotEmpty()) {
                Log.e(ComponentEngine.TAG, errorContent.joinToString("\n"))
                ComponentEngine.initCallBack
                    ?.onResult(-1, errorContent.joinToString("\n"))
                return false
            }
            return true
        }

        fun isVersionCompatible(): Boolean {
            val errorContent = ArrayList<String>()
            if (ComponentEngine.context == null)
                errorContent.add("Application context is null.")

            // The service version falls back to an empty string when context is null or the
            // package is absent, and that string parses as incompatible.
            val componentClientVersion = "1.6.0"
            val componentServiceVersion =
                ComponentEngine.context?.let { getVersionByPackageName(it, Constant.SDK_SERVICE_PACKAGE_NAME) } ?: ""
            val isCompatible =
                isVersionCompatible(componentClientVersion, componentServiceVersion)
            val errorMsg = "SDK Version is not match, componentClientVersion: $componentClientVersion, componentServiceVersion: $componentServiceVersion"
            if (!isCompatible) {
                errorContent.add(errorMsg)
            }
            if (errorContent.isNotEmpty()) {
                Log.e(ComponentEngine.TAG, errorMsg)
                ComponentEngine.initCallBack
                    ?.onResult(
                        -10004,
                        errorContent.joinToString("\n")
                    )
            }
            return isCompatible
        }

        fun getVersionByPackageName(context: Context, packageName: String? = null): String? {
            try {
                // A null packageName queries the caller's own package.
                return context.packageManager.getPackageInfo(packageName ?: context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return null
        }

        fun isVersionCompatible(clientVersion: String, serviceVersion: String): Boolean {
            val clientParsed = parseVersion(clientVersion) ?: return false
            val serviceParsed = parseVersion(serviceVersion) ?: return false

            // The major parts must match, and the service minor must be at least the client's
            // minor; the patch part is ignored. With client 1.6.0, service 1.7.2 passes, while
            // 1.5.9 and 2.0.0 fail.
            return clientParsed.first == serviceParsed.first && clientParsed.second <= serviceParsed.second
        }

        private fun parseVersion(version: String): Pair<Int, Int>? {
            fun extractFirstNumber(str: String): Int? {
                return Regex("\\d+").find(str)?.value?.toIntOrNull()
            }

            // A version without a dot, such as an empty string, splits into fewer than two parts
            // and is rejected. Each part keeps only its first run of digits, so "6-beta" reads as
            // 6.
            val parts = version.split(".")
            if (parts.size < 2) return null
            val major = extractFirstNumber(parts[0]) ?: return null
            val minor = extractFirstNumber(parts[1]) ?: return null
            return major to minor
        }
    }
}
