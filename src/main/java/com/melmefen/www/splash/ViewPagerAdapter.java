/*
 * Feeds a ViewPager with pages taken from a list of views that are already built. The page count
 * is the list size, instantiateItem attaches the view at a position and returns that view as the
 * page key, and destroyItem detaches it again.
 */
package com.melmefen.www.splash;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * 引导页面ViewPager的适配器, 每一页是传入队列中的一个View
 */
public class ViewPagerAdapter extends PagerAdapter {

    private ArrayList<View> views_;

    public ViewPagerAdapter(ArrayList<View> views, Context context) {
        views_ = views;
    }

    @Override
    public int getCount() {
        return views_.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This works only because instantiateItem returns the view itself as the key object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views_.get(position));
        return views_.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
