package android.view;

// No framework.aidl is at hand, so the framework parcelable is declared here.
parcelable MotionEvent;
