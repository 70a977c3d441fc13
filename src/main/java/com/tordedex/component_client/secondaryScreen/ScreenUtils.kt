package com.tordedex.component_client.secondaryScreen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.tordedex.component_client.ComponentEngine
import com.tordedex.component_client.data.secondaryScreen.ClickableArea
import com.tordedex.component_client.data.secondaryScreen.ClickableView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale

class ScreenUtils {
    companion object{
        private const val TAG = "ScreenUtils"

        /**
         * 判断图片资源路径是否合法（支持本地文件和 res:// 资源）
         *
         * @param path 图片资源路径，支持以下格式：
         *             本地文件路径：
         *             - /sdcard/xxx.jpg：SD卡中的图片资源
         *             - /data/xxx/xxx.png：应用私有目录中的图片资源
         *             res:// 格式：
         *             - res://drawable/image_name：drawable 资源目录，传参时应包含扩展名
         *             - res://mipmap/image_name：mipmap 资源目录（通常用于应用图标），传参时应包含扩展名
         *             - res://raw/resource_name：raw 资源目录，传参时应包含扩展名
         * @return true 如果图片路径合法（支持 .bmp, .gif, .jpg, .png, .jpeg 格式），否则返回 false
         * @note 检查 res:// 资源前请确保 ComponentEngine 已持有 Context
         */
        fun isImgResourceLegal(path: String): Boolean {
            // Existence is checked first, so a missing file with an allowed extension is still
            // rejected.
            if (!isResourceExist(path)) {
                return false
            }
            // 检查文件扩展名
            val extension = getFileExtension(path)
            return extension in listOf("bmp", "gif", "jpg", "png", "jpeg")
        }

        /**
         * 判断视频资源路径是否合法（支持本地文件和 res:// 资源）
         *
         * @param path 视频资源路径，支持以下格式：
         *             本地文件路径：
         *             - /sdcard/xxx.mp4：SD卡中的视频资源
         *             - /data/xxx/xxx.mp4：应用私有目录中的视频资源
         *             res:// 格式：
         *             - res://raw/resource_name.mp4：raw 资源目录，传参时应包含扩展名
         * @return true 如果视频路径合法（支持 .mp4 格式），否则返回 false
         * @note 检查 res:// 资源前请确保 ComponentEngine 已持有 Context
         */
        fun isVideoResourceLegal(path: String): Boolean {
            if (!isResourceExist(path)) {
                return false
            }
            // 检查文件扩展名
            val extension = getFileExtension(path)
            return extension == "mp4"
        }

        /**
         * 判断背景图片资源路径是否合法（支持本地文件和 res:// 资源）
         *
         * @param path 背景图片资源路径，支持以下格式：
         *             本地文件路径：
         *             - /sdcard/xxx.jpg：SD卡中的图片资源
         *             - /data/xxx/xxx.png：应用私有目录中的图片资源
         *             res:// 格式：
         *             - res://drawable/image_name：drawable 资源目录，传参时应包含扩展名
         *             - res://mipmap/image_name：mipmap 资源目录（通常用于应用图标），传参时应包含扩展名
         * @return true 如果背景图片路径合法（支持 .bmp, .jpg, .png, .jpeg 格式），否则返回 false
         * @note 检查 res:// 资源前请确保 ComponentEngine 已持有 Context
         */
        fun isBkgResourceLegal(path: String): Boolean {
            if (!isResourceExist(path)) {
                return false
            }

            val extension = getFileExtension(path)
            return extension in listOf("bmp", "jpg", "png", "jpeg")
        }

        /**
         * 判断资源是否存在（支持本地文件和 res:// 资源）
         *
         * @param path 资源路径，支持本地文件路径或 res:// 格式
         * @return true 如果资源存在，否则返回 false
         * @note 检查 res:// 资源前请确保 ComponentEngine 已持有 Context
         */
        private fun isResourceExist(path: String): Boolean {
            if (path.isBlank()) {
                return false
            }

            return if (isResPath(path)) {
                // res:// 资源
                val context = ComponentEngine.context
                if (context == null) {
                    Log.w(TAG, "Context is null, cannot check res resource")
                    return false
                }
                val resId = getResourceIdFromPath(context, path)
                resId != 0

            } else {
                // 本地文件路径
                File(path).exists()
            }
        }

        /**
         * 判断路径是否为 res:// 资源路径
         *
         * @param path 资源路径
         * @return true 如果是 res:// 路径，否则返回 false
         */
        private fun isResPath(path: String): Boolean {
            if (path.isBlank()) {
                return false
            }
            return path.startsWith("res://drawable/")
                || path.startsWith("res://mipmap/")
                || path.startsWith("res://raw/")
        }

        /**
         * 从 res:// 格式的路径获取资源 ID
         *
         * @param context Context 对象
         * @param path res:// 格式的路径
         * @return 资源 ID，如果找不到则返回 0
         *
         * @description
         * 此方法将 res:// 格式的路径转换为 Android 资源 ID。
         *
         * 支持的路径格式：
         * - res://drawable/image_name：drawable 资源目录
         * - res://mipmap/image_name：mipmap 资源目录
         * - res://raw/resource_name：raw 资源目录
         *
         * 资源名称处理：
         * - Android 资源名称不包含文件扩展名
         * - 路径中传递文件名时应包含扩展名（如 image_name.png）
         * - 实际查找资源时会自动去除扩展名（转换为 image_name）
         */
        private fun getResourceIdFromPath(context: Context, path: String): Int {
            if (path.isBlank()) return 0

            return when {
                path.startsWith("res://drawable/") -> {
                    val resName = path.substring("res://drawable/".length)
                    getResourceId(context, resName, "drawable")
                }
                path.startsWith("res://mipmap/") -> {
                    val resName = path.substring("res://mipmap/".length)
                    getResourceId(context, resName, "mipmap")

                }
                path.startsWith("res://raw/") -> {
                    val resName = path.substring("res://raw/".length)
                    getResourceId(context, resName, "raw")

                }
                else -> 0
            }
        }

        /**
         * 根据资源名称和类型获取资源 ID
         *
         * @param context Context 对象
         * @param resName 资源名称（可能包含文件扩展名，如 "image_name.png"）
         * @param resType 资源类型（drawable, mipmap, raw 等）
         * @return 资源 ID，如果找不到或查找出错则返回 0
         *
         * @description
         * Android 资源名称不包含文件扩展名（如 R.drawable.image_name），因此：
         * - 如果 resName 包含文件扩展名（如 "image_name.png"），需要先去除扩展名再查找
         * - 如果 resName 不包含扩展名（如 "image_name"），直接使用进行查找
         */
        private fun getResourceId(context: Context, resName: String, resType: String) = try {
            val nameWithoutExtension = removeFileExtension(resName)
            // getIdentifier returns 0 when no resource has that name and type. Together with the
            // catch, 0 is the single "not found" value callers check.
            context.resources.getIdentifier(nameWithoutExtension, resType, context.packageName)

        } catch (e: Exception) {
            Log.e(TAG, "getResourceId failed: $resName", e)
            0
        }

        /**
         * 去除文件扩展名
         *
         * @param fileName 文件名（可能包含扩展名，如 "image_name.png"）
         * @return 不包含扩展名的文件名（如 "image_name"）
         *
         * @example
         * removeFileExtension("image_name.png") -> "image_name"
         * removeFileExtension("video.mp4") -> "video"
         * removeFileExtension("game_resource") -> "game_resource"
         */
        private fun removeFileExtension(fileName: String): String {
            if (fileName.isBlank()) return fileName

            val lastDotIndex = fileName.lastIndexOf('.')
            // A dot at index 0 (".png") or at the end ("name.") is not treated as an extension,
            // and the name is passed to the lookup unchanged.
            return if (lastDotIndex > 0 && lastDotIndex < fileName.length - 1) {
                // 找到了扩展名，去除它
                fileName.substring(0, lastDotIndex)
            } else {
                // 没有扩展名或扩展名为空，直接返回
                fileName
            }
        }

        /**
         * 获取文件扩展名
         *
         * @param path 文件路径
         * @return 小写的文件扩展名（不包含点号），没有扩展名时返回空字符串
         * @note 使用 Kotlin 的 substringAfterLast 扩展函数简化实现
         */
        private fun getFileExtension(path: String): String {
            // With no dot the default "" is returned, which matches none of the allowed
            // extensions. Locale.ROOT makes "JPG" map to "jpg" whatever the device locale. The
            // text after the last dot of the whole path is used, so a dot in a directory name with
            // none in the file name gives a value containing "/", which also matches nothing.
            return path.substringAfterLast('.', "").lowercase(Locale.ROOT)
        }

        /**
         * 将View转换为字节数组
         *
         * 该方法将指定的View及其所有子View内容转换为字节数组形式的图像数据。
         * 内部实现先将View渲染为Bitmap，然后将Bitmap压缩为PNG格式的字节数组。
         *
         * @param view 要转换为字节数组的View对象，该View应该已经完成布局测量
         * @return 转换后的字节数组，如果转换过程中发生异常则记录日志并返回null
         */
        fun viewToByteArray(view: View): ByteArray? {
            return try {
                // measuredWidth and measuredHeight are 0 before a measure pass, and createBitmap
                // throws for a zero size. The catch turns that into null.
                val bitmap: Bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                view.draw(canvas)

                ByteArrayOutputStream().use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    outputStream.toByteArray()
                }
            } catch (e: Exception) {
                Log.e(TAG, "viewToByteArray:: " + e.message)
                null
            }
        }

        /**
         * 遍历视图树，查找并返回具有点击事件监听器的View
         *
         * 该方法从根视图开始递归遍历整个视图层次结构，
         * 收集所有设置了点击监听器的可点击View对象。
         *
         * @param rootView 开始遍历的根View，通常是Activity的根视图（如RootView）
         * @return 返回所有符合条件的ClickableView对象列表
         */
        fun traverseViews(rootView: View): List<ClickableView> {
            val clickableAreas: MutableList<ClickableView> = mutableListOf()
            // rootView is both the start node and the coordinate reference, so the root itself is
            // included when it is clickable.
            traverse(rootView, clickableAreas, rootView)
            return clickableAreas
        }

        /**
         * 判断View是否具有点击事件监听器
         *
         * 此方法检查View是否同时满足以下三个条件：
         * 1. View的可点击状态（isClickable）为true
         * 2. View处于可见状态（VISIBLE）
         * 3. View设置了OnClickListener监听器
         *
         * 仅当以上条件同时满足时，方法返回true，表示该View具备点击事件响应能力；
         * 否则返回false。
         *
         * @param view 待检查的View对象
         * @return 如果view可见、可点击且设置了点击监听器，则返回true；否则返回false
         */
        private fun hasClickListener(view: View): Boolean {
            // Only an OnClickListener counts, so views that react solely through touch or
            // long-click listeners are not collected. Visibility is checked on this view alone.
            return view.isClickable && view.visibility == View.VISIBLE && view.hasOnClickListeners()
        }

        /**
         * 计算目标View在指定根View坐标系中的相对矩形区域
         *
         * 该方法通过向上遍历父视图层级，累计计算目标视图相对于根视图的位置偏移，
         * 最终得到目标视图在根视图坐标系中的位置，并以Rect形式返回其边界信息。
         * 遇到非View类型的父节点时停止向上遍历。
         *
         * @param view 目标视图对象，需要计算其在根视图中的位置
         * @param root 根视图对象，作为计算相对位置的参考坐标系原点
         * @return 返回一个Rect对象，表示目标视图在根视图坐标系中的矩形区域，
         *         包含左上角坐标(left, top)和右下角坐标(right, bottom)
         */
        private fun calculateRelativeRect(view: View, root: View): Rect {
            // Each view's left and top are relative to its direct parent, so the loop adds every
            // ancestor's offset minus that ancestor's scroll until it reaches root. Example:
            // view.left 10 inside a parent at left 30 with scrollX 5, whose parent is root with
            // scrollX 0, gives x = 10 + 30 - 5 = 35. The root itself sits at the origin.
            if (view == root) return Rect(0, 0, view.width, view.height)
            var x = view.left
            var y = view.top
            var parent = view.parent

            // 遍历父布局直到根布局
            while (parent != null && parent != root && parent is View) {
                x += parent.left - parent.scrollX
                y += parent.top - parent.scrollY
                parent = parent.parent
            }

            // 处理根布局的滚动偏移
            x -= root.scrollX
            y -= root.scrollY

            // The size is the laid-out width and height, so a view that has not been laid out yet
            // yields an empty rect at its offset.
            return Rect(x, y, x + view.width, y + view.height)
        }

        /**
         * 递归遍历视图树，收集所有具有点击事件监听器的可点击子视图
         *
         * 该方法从指定的视图开始，深度优先地遍历整个视图层级结构，
         * 检查每个视图是否可点击（hasClickListener），并将符合条件的视图及其在根视图中的
         * 相对位置信息封装为 ClickableView 对象，添加到 clickableAreas 列表中供后续使用。
         *
         * 如果传入的视图是一个 ViewGroup 容器，则会递归遍历它的所有子视图；若是普通 View，
         * 则不会继续向下遍历。
         * @param rootView 指定作为所有relativeRect坐标计算参考系的根视图对象
         * @param clickableAreas 收集结果的列表
         * @param view 开始遍历的视图节点，可以是 ViewGroup 容器或单个 View 控件
         */
        private fun traverse(rootView: View, clickableAreas: MutableList<ClickableView>, view: View) {
            // Order is pre-order: a clickable container is added before any clickable children
            // inside it. Both are kept, so areas can overlap.
            if (hasClickListener(view)) {
                // 计算相对于根布局的坐标
                val viewR = calculateRelativeRect(view, rootView)
                // 以View的hashCode作为可点击区域的id
                clickableAreas.add(ClickableView(view, ClickableArea(viewR, view.hashCode())))
            }

            if (view is ViewGroup) {
                val childCount = view.childCount
                for (i in 0 until childCount) {
                    val childView = view.getChildAt(i)
                    traverse(rootView, clickableAreas, childView)
                }
            }
        }
    }
}
