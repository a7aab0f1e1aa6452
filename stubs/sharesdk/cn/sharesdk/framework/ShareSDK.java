/*
 * Stand-in for the ShareSDK framework, which no package registry serves. It keeps only the calls
 * the app makes; the sharing itself is done by OnekeyShare through Android's own share screen.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    private static Context context_;

    public static void initSDK(Context context) {
        context_ = context.getApplicationContext();
    }

    public static void stopSDK() {
        context_ = null;
    }
}
