package com.tordedex.component_client.data.secondaryScreen;

parcelable ClickableArea;
