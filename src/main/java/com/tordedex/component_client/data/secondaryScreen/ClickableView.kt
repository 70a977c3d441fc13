package com.tordedex.component_client.data.secondaryScreen

import android.view.View

/**
 * A clickable View of a shown View and its area in the root's coordinates.
 */
class ClickableView(val child: View, val clickArea: ClickableArea)
