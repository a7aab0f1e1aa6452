/*
 * When CommonUtils reports on onStop that the app has left the foreground, this logs under the
 * subclass's name and marks the CommonVariables application inactive.
 */
package com.melmefen.www.utils;

import android.app.Activity;

/**
 * 所有二级页面的基类, 子类需要返回自己的名称
 */
public abstract class BaseActivity extends Activity {

    /**
     * @brief 获取当前Activity的名称
     */
    public abstract String getActivityName();

    /**
     * 程序切换到后台时(例如通过外部浏览器打开广告链接)将其标记为非激活状态
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!CommonUtils.isAppOnForeground(getApplicationContext())) {
            LogUtils.i(getActivityName(), "程序切换到后台");
            ((CommonVariables) getApplication()).setIsActive(false);
        }
    }
}
