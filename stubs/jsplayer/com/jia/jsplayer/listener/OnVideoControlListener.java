// Stand-in for the JsPlayer library's OnVideoControlListener: the player's controls hand these
// actions to the screen that shows it.
package com.jia.jsplayer.listener;

public interface OnVideoControlListener {
    /** The play control was pressed before the video was opened. */
    void onStartPlay();

    void onBack();

    void onFullScreen();

    /** The play control was pressed after the player failed with errorStatus. */
    void onRetry(int errorStatus);
}
