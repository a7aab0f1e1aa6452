/*
 * Shows one web page full screen on top of the main page, set up from the launching intent's
 * extras for URL, title bar, tab bar and colors. The ProgressWebView reports back through
 * on_web_call_back, and that drives the title, the loading animation, the error image and several
 * response actions: call dialog, share, update check, login page, clipboard copy and page config.
 * current_url_ is written by getUrl and read when the pulldown label and the reload URLs are
 * built. The pulldown arrays are filled by HandlePageConfigJson and read by showPopupMenu and
 * onItemSelected. Back steps through web history first; the activity finishes with RESULT_CANCELED
 * only when there is none, or with RESULT_OK and RETURN_URL when a page maps to a main tab.
 */
package com.melmefen.www.mainpage;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmefen.www.R;
import com.melmefen.www.View.MyDialog;
import com.melmefen.www.View.MyPopupMenu;
import com.melmefen.www.View.MyTabWidget;
import com.melmefen.www.View.ProgressWebView;
import com.melmefen.www.myaccount.LoginWebActivity;
import com.melmefen.www.utils.BaseActivity;
import com.melmefen.www.utils.CommonUtils;
import com.melmefen.www.utils.CommonVariables;
import com.melmefen.www.utils.ConstantValues;
import com.melmefen.www.utils.LogUtils;
import com.melmefen.www.utils.OnWebCallBack;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifTextView;

//主要用来显示其余页面的Activity，显示方式为全屏显示，在mainActivity的基础上进行push操作

public class InsidePageActivity extends BaseActivity implements View.OnClickListener ,MyPopupMenu.OnItemSelectedListener{

    private ImageView load_err_image_view_;//加载出现错误提示图标
    private ProgressWebView web_view_;//显示网页界面
    private final String TAG = "InsidePageActivity";
    private GifTextView loading_view_;//加载过程中的画面

    /**
     * Last URL reported by getUrl; ProcessUrl reads or rewrites its query string for the pulldown.
     */
    private String current_url_;
    /**
     * Query parameter name that the pulldown controls, taken from the config's "key".
     */
    private String pulldown_key_str_;
    private int pulldown_item_count;
    /**
     * The value and title arrays are parallel: index i of the popup's title list selects value i
     * for the reload URL.
     */
    private String[] pulldown_value_array_;
    private String[] pulldown_value_title_array_;
    /**
     * Kept as a field because HandlePageConfigJson uses it again to color the pulldown button.
     */
    private String title_font_color_;

    /**
     * -1 means no pulldown item has been picked yet, so the button label comes from the URL or the
     * config title.
     */
    private int pulldown_current_index = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inside_page);
        CommonVariables variables = (CommonVariables)this.getApplication();
        // State 3 marks an inside page; getUrl compares the shared state with 0 before returning
        // to the main page.
        variables.setCurrentPageState(3);

        this.overridePendingTransition(R.anim.push_left_in, R.anim.no_animation);

        Intent intent = this.getIntent();
        String first_url = intent.getStringExtra("URL");
        // Defaults: the title bar is hidden (1) and the tab bar is hidden (0) when the caller
        // passes no extra.
        int if_hide_title = intent.getIntExtra("IF_HIDE_TITLE_INSIDE", 1);
        int if_show_tab = intent.getIntExtra("IF_SHOW_TABS_INSIDE", 0);
        String title_back_color = intent.getStringExtra("TITLE_BACK_COLOR");
        title_font_color_ = intent.getStringExtra("TITLE_FONT_COLOR");

        TextView title_text_view = (TextView)findViewById(R.id.title_tv);
        View title_bar = findViewById(R.id.title_bar);

        MyTabWidget tab_bar = (MyTabWidget)findViewById(R.id.inside_tab_widget);

        if (if_show_tab == 1) {
            tab_bar.setVisibility(View.VISIBLE);
        }
        else {
            tab_bar.setVisibility(View.GONE);
        }

        if (if_hide_title == 1) {
            title_bar.setVisibility(View.GONE);
        }
        else {
            title_bar.setVisibility(View.VISIBLE);
        }
        // Both color extras must be strings that Color.parseColor accepts, such as "#RRGGBB"; a
        // null or unknown value throws here and onCreate fails.
        title_text_view.setTextColor(Color.parseColor(title_font_color_));
        title_bar.setBackgroundColor(Color.parseColor(title_back_color));

        web_view_ = (ProgressWebView)findViewById(R.id.web_view);
        // The callback must be attached before loadUrl so that the first page's title, URL and
        // config reach this activity.
        web_view_.setOnWebCallback(on_web_call_back);


        if (first_url != null && !first_url.equals("")) {
            web_view_.loadUrl(first_url);
        }
        else {
            LogUtils.e(TAG, "待加载的页面为NULL");
        }


        load_err_image_view_ = (ImageView)findViewById(R.id.load_err_imageview);
        load_err_image_view_.setOnClickListener(this);

        loading_view_ = (GifTextView)findViewById(R.id.loading_view);

        ImageView back_imageview = (ImageView)findViewById(R.id.back_img);
        back_imageview.setVisibility(View.VISIBLE);
        back_imageview.setOnClickListener(this);

    }

    /**
     * Created with the activity instance, before onCreate runs, so it is ready when onCreate hands
     * it to the web view.
     */
    private OnWebCallBack on_web_call_back = new OnWebCallBack() {
        @Override
        public void getTitle(String title) {
            LogUtils.i(TAG, "当前页面的标题:" + title);
            TextView title_text_view = (TextView)findViewById(R.id.title_tv);
            title_text_view.setText(title);
        }

        @Override
        public void setProgressBarState(int state) {
            // Only 0 (hide) and 1 (show) are handled; any other state leaves the loading animation
            // as it is.
            switch (state) {
                case 0:
                    loading_view_.setVisibility(View.GONE);
                    break;
                case 1:
                    loading_view_.setVisibility(View.VISIBLE);
                    break;
            }
        }

        @Override
        public void getUrl(String url) {
            LogUtils.i(TAG, "访问页面的url是:" + url);
            // Each newly reported URL clears the error state, so the web view shows again after an
            // earlier error code.
            HandleCaptureErrorCodePageState(false);
            current_url_ = url;//获取当前的url网址，用于构造一些下拉列表访问的新url

            // An index other than -1 means this URL is one of the main page's tabs; it is handed
            // back through RETURN_URL so the caller can show it there instead.
            int index = CommonUtils.getMainPageTabIndexFromUrl(url);
            if (index != -1) {
                //如果当前的内页中跳转出了tab页
                if (((CommonVariables)getApplication()).getCurrentPageState() != 0) {
                    LogUtils.i(TAG, "跳转回外页!!!");
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("RETURN_URL", url);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }
        }

        @Override
        public void getResponseType(int type, final String content) {
            // Each case posts its dialog, view or activity work with runOnUiThread, so it runs on
            // the main thread whichever thread delivers the callback. Types not listed, such as 4,
            // are ignored.
            switch (type) {
                case 0:
                    int pos_of_phone_number = content.indexOf(":");
                    final String number = content.substring(pos_of_phone_number + 3); //跳过"://"字符串
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            HandleCallPhoneNumber(number);
                        }
                    });

                    break;
                case 1:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.showOneKeyShare(CommonUtils.context, content);
                        }
                    });
                    break;
                case 2:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            HandleCheckUpdate();
                        }
                    });
                    break;

                // The login page's result comes back in onActivityResult under
                // REQUESTCODE_LOGINPAGE.
                case 3:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(InsidePageActivity.this, LoginWebActivity.class);
                            intent.putExtra("URL", content);
                            startActivityForResult(intent, ConstantValues.REQUESTCODE_LOGINPAGE);
                        }
                    });
                    break;
                case 5:
                    //抓到错误码,显示加载错误图标
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            HandleCaptureErrorCodePageState(true);
                        }
                    });
                    break;

                case 6:
                    // The copied text is everything after the marker, wherever the marker sits in
                    // content.
                    int index = content.indexOf(ConstantValues.SPECIAL_URL_CPTOCLIPBOARD);
                    final String copied_text = content.substring(index + ConstantValues.SPECIAL_URL_CPTOCLIPBOARD.length());
                    LogUtils.i(TAG, "待拷贝的内容是 : " + copied_text);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            copyToClipboard(copied_text);
                        }
                    });
                    break;
            }
        }

        @Override
        public void getHtmlHead(final JSONObject jsonObject) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HandlePageConfigJson(jsonObject);
                }
            });
        }
    };

    /**
     * true swaps the web view for the error image; false restores the web view and hides the
     * image.
     */
    private void HandleCaptureErrorCodePageState(boolean state) {
        if (state) {
            web_view_.setVisibility(View.GONE);
            load_err_image_view_.setVisibility(View.VISIBLE);

        }
        else {
            web_view_.setVisibility(View.VISIBLE);
            load_err_image_view_.setVisibility(View.GONE);
        }
    }

    private void HandleCallPhoneNumber(String number) {
        MyDialog dialog = new MyDialog(this);
        // The dialog receives the bare number through setContentUrl.
        dialog.setDialogType(MyDialog.CALLPHONENUM);
        dialog.setTexts("提示", "确定拨打此电话号码:" + number, "拨打", "取消");
        // The number is passed as the dialog's content, which the call dialog uses when the user
        // confirms.
        dialog.setContentUrl(number);
        dialog.show();
        return;
    }

    private void HandleCheckUpdate() {
        // Only when checkUpdateValidState is true does the local update config get read; otherwise
        // an info dialog says no update is needed.
        if (CommonUtils.checkUpdateValidState()) {
//            可以进行更新操作
            File path = CommonUtils.context.getDir("resource", Context.MODE_PRIVATE);
            File update_config_file = new File(path, "android.json");
            JSONObject update_config = CommonUtils.getLocalJsonFile(update_config_file);
            if (update_config != null) {
                try {
                    String info = update_config.getString("info");
                    String download_url = update_config.getString("url");
                    // if_force is passed straight to setDialogType, so its integer picks the
                    // dialog type.
                    int if_force = update_config.getInt("if_force");
                    LogUtils.i(TAG, "配置文件读取内容中if_fores = " + if_force + "; url = " + download_url);
                    MyDialog dialog = new MyDialog(this);
                    dialog.setDialogType(if_force);
                    dialog.setTexts("发现新版本,是否升级?", info, "立即升级", "下次再说");
                    dialog.setContentUrl(download_url);
                    dialog.show();
                } catch (JSONException err) {
                    LogUtils.e(TAG, "处理json文件出错,错误为:" + err);
                }
            }
            else {
                LogUtils.e(TAG, "更新文件的配置文件出错!!");
            }
        }
        else {
            MyDialog dialog = new MyDialog(this);
            // The "already up to date" notice is an info dialog, which has only a confirm button.
            dialog.setDialogType(MyDialog.INFODISPLAY);
            dialog.setTexts("提示", "当前已经是最新版本,无需更新", "确定", null);
            dialog.show();
        }
        return;
    }

    private void HandlePageConfigJson(JSONObject json_obj) {
        // The listener is set on every call, whether or not a pulldown is configured, so it also
        // stays in place when the button is hidden.
        Button pulldown_button = (Button)findViewById(R.id.title_pulldown_button);
        pulldown_button.setOnClickListener(this);

        // optJSONObject returns null when "pulldown" is absent or is not an object, and the button
        // is then hidden.
        JSONObject pulldown_obj = json_obj.optJSONObject("pulldown");
        if (pulldown_obj != null) {
            LogUtils.i(TAG, "处理pulldown部分: " + pulldown_obj.toString());
            // An exception at any step, including a bad color or a null current_url_, is logged
            // and ends this block; fields already assigned keep their new values.
            try {
                pulldown_button.setTextColor(Color.parseColor(title_font_color_));
                pulldown_button.setVisibility(View.VISIBLE);
                String title_str = pulldown_obj.getString("title");
                pulldown_key_str_ = pulldown_obj.getString("key");
                //根据当前的url,合成对应的不同url
                String current_value_str = ProcessUrl(current_url_, pulldown_key_str_, 0, null);
                if (current_value_str != null) {
                    LogUtils.i(TAG, "找到原url中的value值了:" + current_value_str);
                    // The label is either the key's value in the current URL or, once an item has
                    // been picked, that item's title (see ProcessUrl type 0).
                    pulldown_button.setText(current_value_str);
                }
                else {
                    LogUtils.i(TAG, "没找到url中的key=value,设置为配置文件中预设标题:" + title_str);
                    pulldown_button.setText(title_str);
                }

                JSONArray pulldown_item_list = pulldown_obj.getJSONArray("values");
                pulldown_item_count = pulldown_item_list.length();
                // Both arrays are sized from "values", so a config with an empty array gives an
                // empty popup list.
                pulldown_value_array_ = new String[pulldown_item_count];
                pulldown_value_title_array_ = new String[pulldown_item_count];
                for (int i = 0; i < pulldown_item_count; i++) {
                    JSONObject pulldown_item = pulldown_item_list.getJSONObject(i);
                    pulldown_value_title_array_[i] = pulldown_item.getString("text");
                    pulldown_value_array_[i] = pulldown_item.getString("value");
                }
                LogUtils.i(TAG, "成功处理完成pulldown数组");
            }
            catch (Exception e) {
                LogUtils.e(TAG, "处理json配置时出错: " + e);
            }
        }
        else {
            LogUtils.i(TAG, "配置文件中不含pulldown");
            pulldown_button.setVisibility(View.GONE);
        }

        // optString returns "" rather than null when "back_url" is absent, so the empty check is
        // what decides.
        String back_url = json_obj.optString("back_url");
        if (back_url != null && !back_url.equals("")) {
            LogUtils.i(TAG, "需要处理特殊的返回页面: " + back_url);
            // back_url is joined to base_url by plain concatenation, so one of them must carry the
            // separating slash. Nothing is added when base_url is missing from the config.
            String base_url = (String)CommonUtils.getConfigJsonItemToObject("options", "base_url", null);
            if (base_url != null) {
                web_view_.addSpecialReturnUrlIntoHistoryStack(base_url + back_url);
            }
        }
        else {
            LogUtils.i(TAG, "配置文件中不含特殊返回页面");
        }

    }

    // type为0时取当前值对应的标题,为1时用replace_str替换或添加key的值
    private String ProcessUrl(String url_str, String key_str, int type, String replace_str) {
        int start_index = 0;
        int sub_str_start_index = -1;
        int end_index = -1;

        if (url_str.contains("?" + key_str + "=") || url_str.contains("&" + key_str + "=")) {
            start_index += url_str.indexOf("?" + key_str + "=");  //可能return -1,但是不影响后面
            start_index += url_str.indexOf("&" + key_str + "=");  //可能return -1,但是不影响后面
            // With one match, the -1 from the other search cancels this +1, leaving start_index at
            // the '?' or '&' that was found.
            start_index = start_index + 1; //?和&正好都是占一个字符的长度,因此加1即可
            sub_str_start_index = url_str.indexOf("=", start_index);
            end_index = url_str.indexOf("&", sub_str_start_index);

            String current_value_str;
            // No '&' after the '=' means the parameter is last, so its value runs to the end of
            // the URL.
            if (end_index == -1) {
                current_value_str = url_str.substring(sub_str_start_index + 1);
            }
            else {
                current_value_str = url_str.substring(sub_str_start_index + 1, end_index);
            }
            LogUtils.i(TAG, "=号后面的value值是:" + current_value_str);
            if (type == 0) {
                // Type 0 returns the title of the item last picked in onItemSelected; before any
                // pick it returns the value parsed above.
                return pulldown_current_index == -1 ? current_value_str : pulldown_value_title_array_[pulldown_current_index];
            }
            // The URL up to and including '=' is kept, the new value is inserted, and any
            // parameters from the next '&' on follow unchanged.
            if (end_index == -1) {
                return url_str.substring(0, sub_str_start_index + 1) + replace_str;
            }
            else {
                return url_str.substring(0, sub_str_start_index + 1) + replace_str + url_str.substring(end_index);
            }
        }
        else {
            // For type 0, null tells HandlePageConfigJson to fall back to the config title.
            if (type == 0) {
                return null;
            }
            else if (url_str.contains("?")) {
                //已经存在其余参数,组合时需要用&分隔
                return url_str + "&" + key_str + "=" + replace_str;
            }
            else {
                //不存在其余参数
                return url_str + "?" + key_str + "=" + replace_str;
            }
        }
    }

    /**
     * Null or empty content gives only a log entry, with no clipboard change and no toast.
     */
    public void copyToClipboard(String content) {
        if (content != null && !content.equals("")) {
            ClipboardManager clipboard_manager = (ClipboardManager)this.getSystemService(Context.CLIPBOARD_SERVICE);
            // This is the android.content ClipboardManager, whose setText takes plain text.
            clipboard_manager.setText(content);
            Toast.makeText(this, "所选内容已经复制到剪切板", Toast.LENGTH_LONG).show();
        }
        else {
            LogUtils.e(TAG, "拷贝到剪切板中的内容为空");
        }
    }

    public void showPopupMenu() {
        MyPopupMenu popup_menu = new MyPopupMenu(this);
        Bitmap bm = null;
        // The BitmapDrawable wraps a null bitmap, so it draws nothing behind the menu items.
        popup_menu.setBackgroundDrawable(new BitmapDrawable(getResources(), bm));
        popup_menu.showLocation(R.id.title_pulldown_button);
        // Before any page config with a pulldown has been handled, the titles array is null and
        // the menu gets no list.
        if (pulldown_value_title_array_ != null) {
            popup_menu.setContentList(pulldown_value_title_array_);
        }
        popup_menu.SetOnItemSelectedListener(this);

    }

    @Override
    public void onItemSelected(int index) {
        // The index is kept so that a later ProcessUrl type 0 call labels the button with this
        // item's title instead of the raw URL value.
        pulldown_current_index = index;
        LogUtils.i(TAG, "第" + pulldown_current_index + "个item被选中");
        String value = pulldown_value_array_[index];

        // Type 1 replaces the key's value in current_url_, or appends "?key=value" or "&key=value"
        // when the key is absent.
        String refresh_url = ProcessUrl(current_url_, pulldown_key_str_, 1, value);
        LogUtils.i(TAG, "重新载入页面:" + refresh_url);
        web_view_.loadUrl(refresh_url);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_img:
                LogUtils.i(TAG, "点击返回按钮");
                // webViewGoBack returns false when there is no earlier page, and only then does
                // the activity close.
                if (!web_view_.webViewGoBack()) {
                    //当前栈中已经没有界面，结束当前Activity
                    Intent returnIntent = new Intent();
                    // RESULT_CANCELED with no extras tells the caller that no main-page URL is
                    // being returned.
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                }
                break;

            case R.id.title_pulldown_button:
                LogUtils.i(TAG, "点击下拉按钮");
                showPopupMenu();
                break;

        }
    }

    @Override
    public String getActivityName() {
        return TAG;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The login page sets its own state, so the inside page sets its state again whenever it
        // comes back to the front.
        ((CommonVariables)getApplication()).setCurrentPageState(3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The login page is started from response type 3. RESULT_OK loads the URL it returns, and
        // a cancel reloads the page given by webViewPeek.
        if (requestCode == ConstantValues.REQUESTCODE_LOGINPAGE) {
            if (resultCode == RESULT_OK) {
                String result_url = data.getStringExtra("RETURN_URL");
                web_view_.loadUrl(result_url);
            }
            if (resultCode == RESULT_CANCELED) {
                web_view_.loadUrl(web_view_.webViewPeek());
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the close uses the slide-out-right animation, the reverse
        // of onCreate's push_left_in.
        this.overridePendingTransition(R.anim.no_animation, R.anim.push_right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back key press is handled, the same way as the back image in onClick.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        //如果没有上一页了,结束当前Activity
                        if (!web_view_.webViewGoBack()) {
                            Intent returnIntent = new Intent();
                            setResult(RESULT_CANCELED, returnIntent);
                            finish();
                        }
                        break;
                }
        }
        // false is returned for every key, including the back key after it has been handled above.
        return false;
    }
}
