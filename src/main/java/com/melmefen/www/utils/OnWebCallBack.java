/*
 * Listener for page loading that receives progress, title, URL, response type with its URL, and
 * page head data as JSON.
 */
package com.melmefen.www.utils;

import org.json.JSONObject;

public interface OnWebCallBack {
    //  定义接口来实现设置网页访问的进度条
    void setProgressBarState(int progress);

    void getTitle(String value);

    void getUrl(String url);

    void getResponseType(int type, String url);

    void getHtmlHead(JSONObject jo);
}
