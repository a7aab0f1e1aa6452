package com.melmefen.www.utils;

import android.support.v4.app.Fragment;

/**
 * 主页面中各个分栏Fragment的基类, 子类需要返回自己的名称
 */
public abstract class BaseFragment extends Fragment {

    /**
     * @brief 获取当前Fragment的名称
     */
    public abstract String getFragmentName();
}
