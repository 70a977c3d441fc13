/*
 * Checks ScreenUtils on plain Views. traverseViews keeps only visible Views that have a click
 * listener, giving each its rect in the root's coordinates and its hashCode. viewToByteArray gives
 * null for a View that was never measured.
 */
package com.tordedex.component_client.secondaryScreen

import android.graphics.Rect
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreenUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun traverseViewsFindsVisibleClickableViewsInRootCoordinates() {
        val clicked = Button(app).apply { setOnClickListener {} }
        val hidden = Button(app).apply { setOnClickListener {}; visibility = View.INVISIBLE }
        val parent = FrameLayout(app).apply {
            addView(clicked)
            addView(hidden)
            // This Button has no click listener and is left out.
            addView(Button(app))
        }
        val root = FrameLayout(app).apply { addView(parent) }
        parent.layout(30, 40, 230, 240)
        // The rect adds the parent's left and top and subtracts its scroll. The button at (10,
        // 20)-(60, 50), inside a parent at (30, 40) scrolled by 5 in x, becomes (10+30-5,
        // 20+40)-(60+30-5, 50+40) = (35, 60)-(85, 90).
        parent.scrollTo(5, 0)
        clicked.layout(10, 20, 60, 50)

        val found = ScreenUtils.traverseViews(root)
        assertEquals(listOf(clicked), found.map { it.child })
        assertEquals(Rect(35, 60, 85, 90), found[0].clickArea.rect)
        assertEquals(clicked.hashCode(), found[0].clickArea.hashCode)
    }

    @Test
    fun viewToByteArrayIsNullForAViewNotMeasured() {
        assertNull(ScreenUtils.viewToByteArray(Button(app)))
    }
}
