/*
 * A drop-down popup menu, 120 dp wide, with one row for each string given to setContentList.
 * Tapping a row reports its index to an OnItemSelectedListener and closes the popup. Rows are
 * rebuilt each time a list is set. showLocation anchors the popup below a view of the activity
 * that it finds by id.
 */
package com.melmefen.www.View;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melmefen.www.R;
import com.melmefen.www.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class MyPopupMenu  extends  PopupWindow {
    private final String TAG = "PopupMenu";

    private OnItemSelectedListener popup_menu_listener_ ;

    private Activity activity_;
    private LayoutInflater inflater;
    private View pop_view_;
    private int item_count_;
    private String[] item_text_array_;
    private String[] item_value_array_;
    /**
     * Holds the inflated rows in the same order as item_text_array_; it is cleared on each
     * refresh.
     */
    private List<View> item_view_list_ = new ArrayList<View>();

    public MyPopupMenu(Activity activity){
        super(activity);

        activity_ = activity;
        inflater = (LayoutInflater) activity_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pop_view_ = inflater.inflate(R.layout.view_my_popup_menu, null);
        setContentView(pop_view_);


        setWidth(dip2px(activity_,120.0f));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable means a touch outside the popup dismisses it.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

    }

    public void showLocation(int resourceId){
        // Both offsets are zero, so the popup sits directly below the anchor, which must exist in
        // the activity's current layout.
        showAsDropDown(activity_.findViewById(resourceId), dip2px(activity_,0.0f), dip2px(activity_,0.0f));
    }

    public void setContentList(String[] array) {
        // A null array keeps the current rows, while an empty array removes them all.
        if(array != null){
            item_count_ = array.length;
            item_text_array_ = array;
            refreshView();
        }
    }


    private void refreshView() {
        LogUtils.i(TAG,"重新刷新界面显示");
        LinearLayout father_layout = (LinearLayout) pop_view_.findViewById(R.id.popupmenu_layout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        params.gravity = Gravity.CENTER;
        // A new list replaces the items shown before.
        father_layout.removeAllViews();
        item_view_list_.clear();

        for (int i = 0; i < item_count_; i++) {
            // A final copy is captured by the listener, so each row reports its own position.
            final int index = i;
            View item_view = inflater.inflate(R.layout.view_popup_menu_item, null);
            father_layout.addView(item_view, params);
            item_view_list_.add(i, item_view);

            TextView item_textview = (TextView) item_view.findViewById(R.id.popupmenu_item_textview);
            item_textview.setText(item_text_array_[i]);

            item_view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The listener is optional, and the popup closes whether or not one is set.
                    if(popup_menu_listener_ != null){
                        popup_menu_listener_.onItemSelected(index);
                    }
                    dismiss();
                }
            });
        }

    }



    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive values: 120 dp at
     * density 2.0 gives 240.5, which becomes 240.
     */
    public int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /*
           菜单项被选中时的回调
       */
    public interface OnItemSelectedListener {
        public void onItemSelected(int index);
    }

    /**
     * Replaces any earlier listener, and null turns callbacks off. Rows read the field at click
     * time, so this can be called before or after setContentList.
     */
    public void SetOnItemSelectedListener(OnItemSelectedListener listener) {
        popup_menu_listener_ = listener;
    }
}
