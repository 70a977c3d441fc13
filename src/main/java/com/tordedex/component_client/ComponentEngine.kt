/*
 * Binds to a separate service package and hands out keyboard and secondary-screen wrappers built
 * on that service's binder. init stores the context and callback, checks the version, then binds.
 * The connection callbacks set or clear iSDKBinder and report through the stored callback. The
 * getters build their wrappers lazily and cache them, so they return something only after the
 * service connects.
 */
package com.tordedex.component_client

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.tordedex.component.engine.IComponentEngine
import com.tordedex.component.engine.InitListener
import com.tordedex.component.keyboard.IKeyboard
import com.tordedex.component.secondaryScreen.ISecondaryScreen
import com.tordedex.component_client.keyboard.KeyboardManager
import com.tordedex.component_client.secondaryScreen.SecondaryScreenManager

@SuppressLint("StaticFieldLeak")
object ComponentEngine : IComponentEngine {
    const val TAG = "ComponentEngine"
    /**
     * Utils reads context and iSDKBinder for its checks and reports its own errors through
     * initCallBack.
     */
    var context: Context? = null
    var iSDKBinder: IComponentEngineBinder? = null
    var initCallBack: InitListener? = null

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            Log.d(TAG, "SDK connected.")
            iSDKBinder = IComponentEngineBinder.Stub.asInterface(binder)
            // Success is reported as code 0 with an empty message.
            initCallBack?.onResult(0, "")
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.e(TAG, "SDK disconnect.")
            // The cached wrappers hold sub-binders of the lost binder, so they are dropped here
            // and rebuilt by the next getter call after a reconnect.
            secondaryScreenManager?.release()
            secondaryScreenManager = null
            keyboardManager = null
            iSDKBinder = null
            initCallBack?.onResult(-1, "SDK disconnect.")
        }
    }

    override fun init(application: Context?, callback: InitListener?) {
        Log.d(TAG, "SDK init+")
        application?.let {
            context = application.applicationContext
            initCallBack = callback
            // The callback is stored before this check because a mismatch is reported through it
            // with -10004, and binding is then skipped.
            if (Utils.isVersionCompatible()) {
                val intent = Intent().apply {
                    setPackage(Constant.SDK_SERVICE_PACKAGE_NAME)
                    action = Constant.SDK_SERVICE_ACTION_NAME
                    component = ComponentName(
                        Constant.SDK_SERVICE_PACKAGE_NAME,
                        Constant.SDK_SERVICE_CLASS_NAME
                    )
                }
                it.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            }
        } ?: run {
            Log.e(TAG, "application is null.")
            callback?.onResult(-1, "application is null.")
        }
    }

    override fun deInit() {
        Log.d(TAG, "SDK deInit-")
        unBindService()
    }

    private fun unBindService() {
        try {
            secondaryScreenManager?.release()
            secondaryScreenManager = null
            keyboardManager = null
            // unbindService throws IllegalArgumentException if this connection was never bound,
            // for example after a version mismatch. The catch only logs it.
            context?.unbindService(connection)
            iSDKBinder = null
            initCallBack = null
        } catch (e: Exception) {
            Log.e(TAG, "SDK unBindService error: ${e.message}")
        }
    }

    private var secondaryScreenManager: SecondaryScreenManager? = null
    override fun getSecondaryScreenManager(): ISecondaryScreen? {
        if (Utils.isVersionCompatible()) {
            // Every call rechecks the version and may report -10004 again. With no binder yet it
            // returns null without caching, so a later call can still succeed.
            return secondaryScreenManager ?: iSDKBinder?.let {
                SecondaryScreenManager(it.viceScreenBinder).also {
                    secondaryScreenManager = it
                }
            }
        }
        return null
    }

    private var keyboardManager: KeyboardManager? = null
    override fun getKeyboardManager(): IKeyboard? {
        if (Utils.isVersionCompatible()) {
            return keyboardManager ?: iSDKBinder?.let {
                KeyboardManager(it.keyboardBinder).also {
                    keyboardManager = it
                }
            }
        }
        return null
    }
}
