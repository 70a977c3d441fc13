/*
 * Implements ISecondaryScreen by forwarding each request to an IViceScreenBinder after guard
 * checks, and turns failed guards or thrown exceptions into negative integer codes. To show a
 * View, it renders the view to bytes, collects its clickable children, then sends the bytes in
 * chunks from an IO coroutine under a mutex, tagging the transfer with a task ID kept in
 * currentTaskId. The remote answers through three binder stubs: show results go to the stored
 * resultCallback on the main thread, clicks are matched to collected views by hash code, and touch
 * events go to the registered listener. A newer show replaces the task ID, so an older send loop
 * stops with -20005, while a cleared ID stops it with -20001.
 */
package com.tordedex.component_client.secondaryScreen

import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import com.tordedex.component.secondaryScreen.IResultCallback
import com.tordedex.component.secondaryScreen.ISecondaryScreen
import com.tordedex.component.secondaryScreen.ISubScreenTouchListener
import com.tordedex.component.secondaryScreen.PicData
import com.tordedex.component_client.Utils
import com.tordedex.component_client.data.secondaryScreen.ClickableArea
import com.tordedex.component_client.data.secondaryScreen.ClickableView
import com.tordedex.component_client.data.secondaryScreen.PicRect
import com.tordedex.component_client.mainThread
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every guarded call checks in the same order: version, binder status, then its own arguments,
 * then the binder call. The first failing step decides the code, and any exception from the binder
 * becomes -20004.
 */
class SecondaryScreenManager(private val iBinder: IViceScreenBinder) : ISecondaryScreen {
    // Task management
    private val currentTaskId = AtomicReference<String?>(null)
    /**
     * Holds the ID of the task that last entered the mutex, which is the task the remote's results
     * refer to. It is not cleared when the loop ends, so a late -20001 can still be matched
     * against it.
     */
    private val callbackTaskId = AtomicReference<String?>(null)

    // View management
    private val clickableView = mutableListOf<ClickableView>()
    private val clickableArea = mutableListOf<ClickableArea>()

    // Callback reference
    private var resultCallback: IResultCallback? = null

    companion object {
        const val TAG = "SecondaryScreenManager"
        /**
         * Each chunk holds 921,600 bytes. A 2,000,000-byte bitmap is sent as three chunks of
         * 921,600, 921,600 and 156,800 bytes.
         */
        private const val CHUNK_SIZE = 900 * 1024
        private const val VIEW_TRANS_TIMEOUT = 5
        /**
         * The lock lives in the companion object, so every instance shares it. It serializes the
         * synchronous part of handlerShow, which sets the task ID and refills the clickable lists.
         */
        private val lock = Any()
    }

    /**
     * Aidl Callback
     * */
    private val showCallbackBinder = object : IShowCallbackBinder.Stub(){
        // The result reaches whichever callback resultCallback holds when the remote calls in.
        override fun onSuccess() {
            Log.d(TAG, "[SDK]onSuccess===>")
            notifySuccess()
        }

        // Codes other than -20001, and a -20001 arriving while no task is recorded, pass straight
        // to the stored callback. A null msg is sent as an empty string.
        override fun onFailure(errorCode: Int, msg: String?) {
            Log.e(TAG, "[SDK]onFailure===>errorCode = $errorCode, msg = $msg")
            val taskId = callbackTaskId.get()
            // A -20001 for the task being sent clears currentTaskId. The send loop then throws
            // TimeoutException before its next chunk or after its last one and reports -20001
            // itself through handleException. A task no longer being sent is notified here.
            if(errorCode == -20001 && taskId != null){
                if (!cancelTask(taskId)) notifyFailure(errorCode, msg ?: "")
            } else {
                notifyFailure(errorCode, msg ?: "")
            }
        }
    }

    private val btnClickListenerBinder = object : IBtnClickListenerBinder.Stub() {
        // A hash code that matches no collected view is ignored.
        override fun onClick(clickViewHashCode: Int) {
            Log.d(TAG, "[SDK]onClick===>clickViewHashCode = $clickViewHashCode")
            performViewClick(clickViewHashCode)
        }
    }

    private val subTouchListenerBinder = object: ISubScreenTouchListenerBinder.Stub(){
        override fun onTouchEvent(motionEvent: MotionEvent?) {
            // With no listener registered, the event is dropped.
            subTouchListener?.onTouchEvent(motionEvent)
        }
    }

    /**
     * Only one transfer runs at a time. A newer show waits here until the older loop finishes or,
     * on seeing its ID replaced, throws and releases the lock.
     */
    private val showMutex = Mutex()

    /**
     * A SupervisorJob stops one failed send from cancelling its sibling coroutines. release
     * cancels this job.
     */
    private val serviceJob: CompletableJob = SupervisorJob()
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)

    override fun showPic(picPath: String): Int {
        // 验证SDK版本
        if (!Utils.isVersionCompatible()) {
            return -10004
        }
        // 检查SDK是否初始化
        if (!Utils.verifyBinderStatus()) {
            return -10001
        }
        if(!ScreenUtils.isImgResourceLegal(picPath)){
            return -10002
        }
        return try {
            iBinder.showPic(picPath)
        } catch (e: Exception) {
            Log.e(TAG, "[SDK]Show picture error, errorMessage: ${e.message}")
            -20004
        }
    }

    /**
     * Every path is checked, even after one fails. An invalid path or an interval of zero or less
     * gives -10002. An empty list passes validation, so it is still sent when the interval is
     * positive.
     */
    override fun showPic(picPathList: ArrayList<String>, intervalSeconds: Int): Int {
        // 验证SDK版本
        if (!Utils.isVersionCompatible()) {
            return -10004
        }
        // 检查SDK是否初始化
        if (!Utils.verifyBinderStatus()) {
            return -10001
        }
        var pathValid = true
        picPathList.forEach {
            if(!ScreenUtils.isImgResourceLegal(it)){
                pathValid = false
            }
        }
        Log.d(TAG, "[SDK]Show pictures:: picPathList = $picPathList, pathValid = $pathValid, intervalSeconds = $intervalSeconds")
        if(pathValid && intervalSeconds > 0){
            return try {
                iBinder.showPicList(picPathList, intervalSeconds)
            } catch (e: Exception) {
                Log.e(TAG, "[SDK]Show pictures error, errorMessage: ${e.message}")
                -20004
            }
        }
        return -10002
    }

    /**
     * Uses the video-specific resource check. It otherwise follows the same pattern as showPic.
     */
    override fun showVideo(videoPath: String): Int {
        // 验证SDK版本
        if (!Utils.isVersionCompatible()) {
            return -10004
        }
        // 检查SDK是否初始化
        if (!Utils.verifyBinderStatus()) {
            return -10001
        }
        if(!ScreenUtils.isVideoResourceLegal(videoPath)){
            return -10002
        }
        return try {
            iBinder.showVideo(videoPath)
        } catch (e: Exception) {
            Log.e(TAG, "[SDK]Show video error, errorMessage: ${e.message}")
            -20004
        }
    }

    override fun power(on: Boolean): Int {
        // 验证SDK版本
        if (!Utils.isVersionCompatible()) {
            return -10004
        }
        // 检查SDK是否初始化
        if (!Utils.verifyBinderStatus()) {
            return -10001
        }
        return try {
            iBinder.power(on)
        } catch (e: Exception) {
            Log.e(TAG, "[SDK]Control power error, errorMessage: ${e.message}")
            -20004
        }
    }

    /**
     * The remote's status shares the int return with the negative error codes, so callers tell
     * them apart by sign.
     */
    override fun getPowerOnStatus(): Int {
        // 验证SDK版本
        if (!Utils.isVersionCompatible()) {
            return -10004
        }
        // 检查SDK是否初始化
        if (!Utils.verifyBinderStatus()) {
            return -10001
        }
        return try {
            iBinder.powerOnStatus
        } catch (e: Exception) {
            Log.e(TAG, "[SDK]Control power error, errorMessage: ${e.message}")
            -20004
        }
    }

    override fun setBrightness(value: Int): Int {
        // 验证SDK版本
        if (!Utils.isVersionCompatible()) {
            return -10004
        }
        // 检查SDK是否初始化
        if (!Utils.verifyBinderStatus()) {
            return -10001
        }
        Log.d(TAG, "[SDK]brightness:: value = $value")
        // The range is inclusive, so 0 and 100 are sent, while -1 or 101 return -10002 without a
        // binder call.
        if(value in 0..100){
            return try {
                iBinder.setBrightness(value)
            } catch (e: Exception) {
                Log.e(TAG, "[SDK]Set brightness error, errorMessage: ${e.message}")
                -20004
            }
        }
        return -10002
    }

    override fun getBrightness(): Int {
        // 验证SDK版本
        if (!Utils.isVersionCompatible()) {
            return -10004
        }
        // 检查SDK是否初始化
        if (!Utils.verifyBinderStatus()) {
            return -10001
        }
        return try {
            iBinder.getBrightness()
        } catch (e: Exception) {
            Log.e(TAG, "[SDK]Get brightness error, errorMessage: ${e.message}")
            -20004
        }
    }

    override fun setBootLogo(filePath: String): Int {
        // 验证SDK版本
        if (!Utils.isVersionCompatible()) {
            return -10004
        }
        // 检查SDK是否初始化
        if (!Utils.verifyBinderStatus()) {
            return -10001
        }
        // The boot logo goes through the background-resource check, not the image check.
        if(!ScreenUtils.isBkgResourceLegal(filePath)){
            return -10002
        }
        return try {
            iBinder.setBootLogo(filePath)
        } catch (e: Exception) {
            Log.e(TAG, "[SDK]Set boot logo error, errorMessage: ${e.message}")
            -20004
        }
    }

    /**
     * Every failure, whether a guard or an exception, gives null, so the cause is only visible in
     * the log.
     */
    override fun getScreenResolution(): IntArray? {
        // 验证SDK版本
        if (!Utils.isVersionCompatible()) {
            return null
        }
        // 检查SDK是否初始化
        if (!Utils.verifyBinderStatus()) {
            return null
        }
        return try {
            iBinder.screenResolution
        } catch (e: Exception) {
            Log.e(TAG, "[SDK]Get screen resolution error, errorMessage: ${e.message}")
            null
        }
    }

    /**
     * Returns nothing; the outcome reaches the caller only through callback, on the main thread.
     */
    override fun show(view: View, callback: IResultCallback?) {
        handlerShow(view, null, callback)
    }

    override fun show(view: View, picDataList: ArrayList<PicData>?, callback: IResultCallback?) {
        handlerShow(view, picDataList, callback)
    }

    override fun showWallpaper(): Int {
        // 验证SDK版本
        if (!Utils.isVersionCompatible()) {
            return -10004
        }
        // 检查SDK是否初始化
        if (!Utils.verifyBinderStatus()) {
            return -10001
        }
        return try {
            iBinder.showWallpaper()
        } catch (e: Exception) {
            Log.e(TAG, "[SDK]Show wallpaper error, errorMessage: ${e.message}")
            -20004
        }
    }

    private var subTouchListener: ISubScreenTouchListener? = null
    /**
     * The listener is stored before the binder call, so it stays set even if the call throws.
     * Passing null still registers the stub, and incoming events are then dropped.
     */
    override fun registerSubScreenTouchListener(listener: ISubScreenTouchListener?): Int {
        // 验证SDK版本
        if (!Utils.isVersionCompatible()) {
            return -10004
        }
        // 检查SDK是否初始化
        if (!Utils.verifyBinderStatus()) {
            return -10001
        }
        return try {
            subTouchListener = listener
            iBinder.registerSubScreenTouchListener(subTouchListenerBinder)
        } catch (e: Exception) {
            Log.e(TAG, "[SDK]registerSubScreenTouchListener error, errorMessage: ${e.message}")
            -20004
        }
    }

    /**
     * The finally block clears the listener after the binder call, whether the call returns or
     * throws. An early guard return leaves it in place.
     */
    override fun unregisterSubScreenTouchListener(): Int {
        // 验证SDK版本
        if (!Utils.isVersionCompatible()) {
            return -10004
        }
        // 检查SDK是否初始化
        if (!Utils.verifyBinderStatus()) {
            return -10001
        }
        return try {
            iBinder.unregisterSubScreenTouchListener(subTouchListenerBinder)
        } catch (e: Exception) {
            Log.e(TAG, "[SDK]unregisterSubScreenTouchListener error, errorMessage: ${e.message}")
            -20004
        }finally {
            subTouchListener = null
        }
    }

    /**
     * Validation and preparation run synchronously under lock, and any failure is reported to the
     * callback passed in, not the stored one. Only the transfer itself runs later on serviceScope.
     */
    private fun handlerShow(view: View, picDataList: ArrayList<PicData>?, callback: IResultCallback?) {
        synchronized(lock) {
            if (!Utils.isVersionCompatible()) {
                notifyFailure(-10004, "SDK Version is not match, please check.", callback)
                return
            }
            if (!Utils.verifyBinderStatus()) {
                notifyFailure(-10001, "SDK not initialized, please initialize first.", callback)
                return
            }
            // 检查视图尺寸
            if (view.width == 0 || view.height == 0) {
                notifyFailure(-10003, "Feature unsupported.", callback)
                return
            }
            // 验证图片资源
            var pathValid = true
            picDataList?.forEach { curPicRect ->
                if (!ScreenUtils.isImgResourceLegal(curPicRect.path ?: "")) {
                    pathValid = false
                }
            }
            Log.d(TAG, "[SDK]Show View:: picDataList = $picDataList, pathValid = $pathValid")
            if (!pathValid) {
                notifyFailure(-10002, "Invalid parameter.", callback)
                return
            }
            // 转换视图为字节数组
            val bmpByte = ScreenUtils.viewToByteArray(view)
            if (bmpByte == null || bmpByte.isEmpty()) {
                notifyFailure(-10002, "View to byteArray abnormal.", callback)
                return
            }
            // 收集可点击视图
            clickableView.clear()
            clickableArea.clear()
            clickableView.addAll(ScreenUtils.traverseViews(view))
            if (clickableView.isNotEmpty()) {
                clickableView.forEach {
                    clickableArea.add(it.clickArea)
                }
            }
            Log.d(TAG, "Clickable ViewCollection = $clickableView")

            // 生成新任务ID并设置
            val taskId = "SS_${SystemClock.uptimeMillis()}"
            // The ID is set here, before the coroutine waits for the mutex. A loop from an older
            // task already running then sees a different ID at its next check and stops.
            currentTaskId.set(taskId)
            Log.d(TAG, "[SDK]Begin to send bmp data:: bmpByte = ${bmpByte.size}, CHUNK_SIZE = $CHUNK_SIZE, currentTaskId = ${currentTaskId.get()}")
            // A null picDataList stays null, while an empty one becomes an empty list. Each
            // PicData is copied field by field into a PicRect for the binder call.
            var picRectList: ArrayList<PicRect>? = null
            if (picDataList != null) {
                picRectList = ArrayList()
                for (picData in picDataList) {
                    val picRect = PicRect().apply {
                        startX = picData.startX
                        startY = picData.startY
                        width = picData.width
                        height = picData.height
                        path = picData.path
                    }
                    picRectList.add(picRect)
                }
            }
            serviceScope.launch {
                showMutex.withLock {
                    try {
                        // The ID and the callback are recorded so that the remote's onSuccess and
                        // onFailure reach this task's caller, and a -20001 is matched to this task.
                        callbackTaskId.set(taskId)
                        resultCallback = callback
                        // showView announces the total size, timeout, overlay rects, click areas,
                        // the callback stubs and the task ID before any chunk is sent.
                        iBinder.showView(bmpByte.size, VIEW_TRANS_TIMEOUT, picRectList, clickableArea, showCallbackBinder, btnClickListenerBinder, taskId)
                        val chunks = bmpByte.toList().chunked(CHUNK_SIZE)
                        chunks.forEachIndexed { index, chunk ->
                            Log.d(TAG, "[SDK]SEND...$index, chunk = ${chunk.size}, taskId = $taskId, currentTaskId = $currentTaskId")
                            // Use AtomicReference to check if still current task
                            if (currentTaskId.get() != null && currentTaskId.get() != taskId) {
                                // handleException reports this as -20005 to this task's callback.
                                throw CancellationException("Task replaced by new task")
                            }
                            if (currentTaskId.get() == null) {
                                throw TimeoutException("Transmission timeout")
                            }
                            // Each chunk is labelled with its index and task ID, for example
                            // "0-SS_12345", then "1-SS_12345".
                            iBinder.sendChunk(chunk.toByteArray() ,"$index-$taskId")
                            // The pause also lets the coroutine be cancelled. If release cancels
                            // serviceJob, delay throws kotlinx's CancellationException, which is
                            // java.util.concurrent.CancellationException on the JVM, so the task
                            // is reported as -20005.
                            delay(50)
                        }
                        // A -20001 for the last chunk cleared the ID after the last check.
                        if (currentTaskId.get() == null) {
                            throw TimeoutException("Transmission timeout")
                        }
                    } catch (e: Exception) {
                        handleException(taskId, e, callback)
                    } finally {
                        // The ID is cleared only if this task is still current. A finishing older
                        // task therefore never clears a newer task's ID. The callback stays, as
                        // the device reports on the task after its last chunk.
                        if (currentTaskId.compareAndSet(taskId, null)) {
                            Log.d(TAG, "[SDK] Task $taskId finished")
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the ID only if it still equals expectedTaskId. It returns false when the ID has
     * already been cleared or replaced, and onFailure then notifies the callback itself.
     */
    private fun cancelTask(expectedTaskId: String): Boolean {
        if (currentTaskId.compareAndSet(expectedTaskId, null)) {
            Log.w(TAG, "Cancelled task: $expectedTaskId")
            return true
        }
        return false
    }

    /**
     * Only the first view whose area hash matches is clicked. performClick is posted to the main
     * thread because view methods must run there.
     */
    private fun performViewClick(hashCode: Int) {
        for (i in clickableView.indices) {
            if (clickableView[i].clickArea.hashCode == hashCode) {
                val child = clickableView[i].child
                mainThread {
                    child.performClick()
                }
                break
            }
        }
    }

    /**
     * Cancellation maps to -20005, timeout to -20001, and anything else to -20004. A null
     * exception message is passed on as the text "null".
     */
    private fun handleException(taskId: String, e: Exception, callback: IResultCallback?) {
        val errorCode = when(e) {
            is CancellationException -> -20005
            is TimeoutException -> -20001
            else -> -20004
        }
        Log.w(TAG, "[SDK] Exception in task $taskId: ${e.message}", e)
        notifyFailure(errorCode, e.message.toString(), callback)
    }

    private fun notifySuccess(callback: IResultCallback? = resultCallback) {
        // The callback is taken when the result arrives, so a newer task's callback set before
        // the main-thread block runs does not receive it.
        mainThread {
            callback?.onSuccess()
        }
    }

    /**
     * Defaults to the stored callback. handlerShow passes its own callback instead, so failures
     * found before the transfer reach the right caller.
     */
    private fun notifyFailure(code: Int, msg: String, callback: IResultCallback? = resultCallback) {
        mainThread {
            callback?.onFailure(code, msg)
        }
    }

    /** 释放资源 */
    fun release() {
        // Clearing currentTaskId makes a running send loop throw TimeoutException at its next
        // check, unless cancelling serviceJob interrupts its delay first. Once the job is
        // cancelled, coroutines launched by later shows are cancelled before their bodies run.
        try {
            currentTaskId.set(null)
            callbackTaskId.set(null)
            clickableView.clear()
            clickableArea.clear()
            serviceJob.cancel()
            resultCallback = null
        } catch (e: Exception) {
            Log.e(TAG, "Release error: ${e.message}")
        }
    }
}
