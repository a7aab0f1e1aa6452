/*
 * Stand-in for the ShareSDK framework, which no package registry serves. It keeps only the calls
 * the app makes; the sharing itself is done by OnekeyShare through Android's own share screen.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    // Android's share chooser needs no set-up, so there is nothing to start or stop.
    public static void initSDK(Context context) {
    }

    public static void stopSDK() {
    }
}
