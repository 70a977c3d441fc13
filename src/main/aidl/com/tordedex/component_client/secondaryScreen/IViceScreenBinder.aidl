package com.tordedex.component_client.secondaryScreen;

import com.tordedex.component_client.data.secondaryScreen.ClickableArea;
import com.tordedex.component_client.data.secondaryScreen.PicRect;
import com.tordedex.component_client.secondaryScreen.IBtnClickListenerBinder;
import com.tordedex.component_client.secondaryScreen.IShowCallbackBinder;
import com.tordedex.component_client.secondaryScreen.ISubScreenTouchListenerBinder;

interface IViceScreenBinder {
    int showPic(String picPath);
    int showPicList(in List<String> picPathList, int intervalSeconds);
    int showVideo(String videoPath);
    int power(boolean on);
    int getPowerOnStatus();
    int setBrightness(int value);
    int getBrightness();
    int setBootLogo(String filePath);
    int[] getScreenResolution();
    int showWallpaper();
    int registerSubScreenTouchListener(ISubScreenTouchListenerBinder listener);
    int unregisterSubScreenTouchListener(ISubScreenTouchListenerBinder listener);
    void showView(int size, int timeout, in List<PicRect> picRectList, in List<ClickableArea> clickableAreaList,
            IShowCallbackBinder callback, IBtnClickListenerBinder clickListener, String taskId);
    void sendChunk(in byte[] chunk, String name);
}
