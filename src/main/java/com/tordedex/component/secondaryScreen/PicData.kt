package com.tordedex.component.secondaryScreen

/**
 * A picture drawn by the device over the shown View, at the given place and size.
 */
class PicData(
    val startX: Int,
    val startY: Int,
    val width: Int,
    val height: Int,
    val path: String?
)
