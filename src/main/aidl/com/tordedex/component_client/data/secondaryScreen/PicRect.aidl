package com.tordedex.component_client.data.secondaryScreen;

parcelable PicRect;
