/*
 * Stand-in for ShareSDK's one-key share screen, which no package registry serves: show() hands
 * the title, text and url that were set to Android's own share chooser (ACTION_SEND).
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {

    private String title_;
    private String text_;
    private String url_;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        title_ = title;
    }

    public void setText(String text) {
        text_ = text;
    }

    // A plain-text share carries no image or title link.
    public void setImageUrl(String image_url) {
    }

    public void setUrl(String url) {
        url_ = url;
    }

    public void setTitleUrl(String title_url) {
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title_);
        send.putExtra(Intent.EXTRA_TEXT, text_ + " " + url_);
        Intent chooser = Intent.createChooser(send, title_);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
