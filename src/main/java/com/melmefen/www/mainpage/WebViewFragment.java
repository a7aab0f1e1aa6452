/*
 * Shows one main-page tab as a web page and turns the page's callbacks into native actions.
 * SetAttributes must run before the view is created: it fills the display options and the root
 * URL, which initViews then loads once onViewCreated fires. The ProgressWebView callback reports
 * titles, URLs, loading state, special requests and head configuration, and each UI action is
 * posted to the host activity's thread. The pulldown key and its value and title arrays come from
 * the head configuration, and a menu pick rewrites the current URL's query with them. The host
 * activity is kept from onAttach and is cast to MainPageActivity when switching tabs.
 */
package com.melmefen.www.mainpage;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melmefen.www.R;
import com.melmefen.www.View.MyDialog;
import com.melmefen.www.View.MyPopupMenu;
import com.melmefen.www.View.ProgressWebView;
import com.melmefen.www.myaccount.LoginWebActivity;
import com.melmefen.www.utils.BaseFragment;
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

public class WebViewFragment extends BaseFragment implements MyPopupMenu.OnItemSelectedListener, View.OnClickListener {
    private String TAG = "WebViewFragment";
    /**
     * Host activity saved in onAttach; every title, dialog, clipboard and tab action goes through
     * it, so those paths need the fragment to be attached.
     */
    private Activity current_activity_;

    /* UI相关的属性 */
    public ProgressWebView web_view_;
    private GifTextView loading_view_;
    private ProgressBar load_progress_bar_;
    private ImageView load_err_image_view_;

    /* 子主页面相关的属性 */
    public int current_fragment_index_;
    /**
     * URL loaded at start and on refresh. It is null until SetAttributes has run with a non-null
     * object.
     */
    private String root_url_;
    /**
     * Last URL reported by the web view. ProcessUrl reads and rewrites its query for the pulldown.
     */
    private String current_url;
    private int if_show_title_;
    private int if_show_tabs_inside_;
    private int if_hide_title_inside_;
    private String title_back_color_;
    private String title_font_color_;
    private String current_title;

    /* 右上角下拉功能相关的属性 */
    private String pulldown_key_str_;
    /**
     * Values written into the URL for each menu item, index-aligned with the title array below.
     */
    private String[] pulldown_value_array_;
    private String[] pulldown_value_title_array_;
    /**
     * Index of the last chosen menu item, or -1 before any choice. While it is set, the button
     * shows that item's title instead of the URL value.
     */
    private int pulldown_current_index = -1;

    public WebViewFragment() {
    }

    /* 设置WebViewFragment页面中的属性信息,包括是否显示标题栏,是否显示分栏,标题颜色以及url信息 */
    public void SetAttributes(JSONObject attr) {
        if (attr != null) {
            JSONObject option_obj = ((CommonVariables) CommonUtils.application).getConfigJsonObject().optJSONObject("options");
            try {
                if_show_title_ = attr.getInt("if_show_title");
            } catch (Exception e) {
                LogUtils.e(TAG, "Catch exception when get if_show_title: " + e);
                if_show_title_ = option_obj.optInt("if_show_title");
            }
            try {
                if_show_tabs_inside_ = attr.getInt("if_show_tabs_inside");
            } catch (Exception e) {
                LogUtils.e(TAG, "Catch exception when get if_show_tabs_inside: " + e);
                if_show_tabs_inside_ = option_obj.optInt("if_show_tabs_inside");
            }
            try {
                if_hide_title_inside_ = attr.getInt("if_hide_title_inside");
            } catch (Exception e) {
                LogUtils.e(TAG, "Catch exception when get if_hide_title_inside: " + e);
                if_hide_title_inside_ = option_obj.optInt("if_hide_title_inside");
            }
            try {
                title_back_color_ = attr.getString("title_back_color");
            } catch (Exception e) {
                LogUtils.e(TAG, "Catch exception when get title_back_color: " + e);
                title_back_color_ = option_obj.optString("title_back_color");
            }
            try {
                title_font_color_ = attr.getString("title_font_color");
            } catch (Exception e) {
                LogUtils.e(TAG, "Catch exception when get title_font_color: " + e);
                title_font_color_ = option_obj.optString("title_font_color");
            }
            String web_url = attr.optString("url");
            if (web_url.contains("**")) {
                if (web_url.contains("http")) {
                    web_url = web_url.substring(2);
                } else {
                    LogUtils.i(getFragmentName(), "加载本地html页面");
                }
            } else {
                web_url = ((CommonVariables) CommonUtils.application).getConfigJsonObject().optJSONObject("options").optString("base_url") + web_url;
            }

            root_url_ = web_url;
            LogUtils.i(getFragmentName(), "根url: " + root_url_);
        } else {
            LogUtils.e(getFragmentName(), "传入的页面属性值为空");
        }
    }

    /* 初始化View */
    private void initViews(View view) {
        // Looks up the views in the inflated layout, then registers the web callback before
        // loading root_url_, so the first page's events are already handled.
        web_view_ = (ProgressWebView) view.findViewById(R.id.web_view);
        load_err_image_view_ = (ImageView) view.findViewById(R.id.load_err_imageview);
        load_err_image_view_.setOnClickListener(this);
        load_progress_bar_ = (ProgressBar) view.findViewById(R.id.web_view_progress);
        loading_view_ = (GifTextView) view.findViewById(R.id.loading_view);
        web_view_.setOnWebCallback(new OnWebCallBack() {
            // Shows the page title in the activity's title bar using title_font_color_.
            // Color.parseColor throws if that string is not a valid color.
            @Override
            public void getTitle(String title) {
                LogUtils.i(getFragmentName(), "当前页面的标题 : " + title);
                current_title = title;
                ((TextView) current_activity_.findViewById(R.id.title_tv)).setText(current_title);
                ((TextView) current_activity_.findViewById(R.id.title_tv)).setTextColor(Color.parseColor(title_font_color_));
                RefreshTitleText();
            }

            @Override
            public void setProgressBarState(int state) {
                // 1 shows the loading animation, 0 hides it, and -1 or any other value leaves it
                // unchanged.
                switch (state) {
                    case 0: {
                        loading_view_.setVisibility(View.GONE);
                        break;
                    }
                    case 1: {
                        loading_view_.setVisibility(View.VISIBLE);
                        break;
                    }
                    case -1: {
                        break;
                    }
                }
            }

            /* 新加载的url如果对应其他主页面分栏,则跳转到该分栏 */
            @Override
            public void getUrl(final String url) {
                LogUtils.i(getFragmentName(), "当前加载的url是 : " + url);
                current_url = url;
                // A URL that maps to another main tab hands control to that tab, and -1 means the
                // URL belongs to no tab. mainPageJump runs on the UI thread because it changes
                // views.
                final int tab_index = CommonUtils.getMainPageTabIndexFromUrl(url);
                if ((tab_index != -1) && (tab_index != current_fragment_index_)) {
                    current_activity_.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainPageJump(tab_index);
                        }
                    });
                }
            }

            /* 处理来自WebView内的请求 */
            @Override
            public void getResponseType(int type, final String content) {
                // Dispatches on the request type: 0 phone call, 1 share, 2 update check, 3 login
                // page, 4 inner page, 6 clipboard copy. Other types are ignored.
                final String number;
                switch (type) {
                    case 0: {
                        int index = content.indexOf(":");
                        number = content.substring(index + 3);
                        current_activity_.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HandleCallPhoneNumber(number);
                            }
                        });
                        break;
                    }
                    case 1: {
                        /* 栏目分享 */
                        current_activity_.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CommonUtils.showOneKeyShare(current_activity_, content);
                            }
                        });

                        break;
                    }
                    case 2: {
                        /* 客户端检测更新 */
                        current_activity_.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HandleCheckUpdate();
                            }
                        });
                        break;
                    }
                    case 3: {
                        current_activity_.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(current_activity_, LoginWebActivity.class);
                                intent.putExtra("URL", content);
                                current_activity_.startActivityForResult(intent, ConstantValues.REQUESTCODE_LOGINPAGE);
                            }
                        });
                        break;
                    }
                    case 4: {
                        current_activity_.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The inner page gets this tab's title and tab display settings so
                                // it matches in appearance. Both this start and the login start
                                // use startActivityForResult on the activity, so results come back
                                // to the activity and not to this fragment.
                                Intent intent = new Intent(current_activity_, InsidePageActivity.class);
                                intent.putExtra("URL", content);
                                intent.putExtra("IF_SHOW_TABS_INSIDE", if_show_tabs_inside_);
                                intent.putExtra("IF_HIDE_TITLE_INSIDE", if_hide_title_inside_);
                                intent.putExtra("TITLE_BACK_COLOR", title_back_color_);
                                intent.putExtra("TITLE_FONT_COLOR", title_font_color_);
                                current_activity_.startActivityForResult(intent, ConstantValues.REQUESTCODE_INSIDEPAGE);
                            }
                        });
                        break;
                    }
                    case 6: {
                        final String copied_text;
                        // Finds the copy marker anywhere in content and keeps only the text after
                        // it.
                        int index = content.indexOf(ConstantValues.SPECIAL_URL_CPTOCLIPBOARD);
                        /* 跳过"**copy_to_clipboard://"前缀 */
                        copied_text = content.substring(index + ConstantValues.SPECIAL_URL_CPTOCLIPBOARD.length());
                        LogUtils.i(TAG, "待拷贝的内容是 : " + copied_text);
                        current_activity_.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                copyToClipboard(copied_text);
                            }
                        });
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            @Override
            public void getHtmlHead(final JSONObject jsonObject) {
                // The page head carries JSON settings for the title bar's right-hand button. It is
                // applied on the UI thread because it changes views.
                current_activity_.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HandleRightPageConfigJson(jsonObject);
                    }
                });
            }
        });

        /* 加载WebView中的html内容信息 */
        web_view_.loadUrl(root_url_);
    }

    /* 弹出拨打电话确认框 */
    private void HandleCallPhoneNumber(String number) {
        // The number goes to the dialog as its content URL. The CALLPHONENUM type decides what the
        // confirm button does with it.
        MyDialog dialog = new MyDialog(current_activity_);
        dialog.setDialogType(MyDialog.CALLPHONENUM);
        dialog.setTexts("提示", "确定拨打此电话号码:" + number, "拨打", "取消");
        dialog.setContentUrl(number);
        dialog.show();
    }

    /* 处理检测更新 */
    private void HandleCheckUpdate() {
        // When checkUpdateValidState reports false, the user only sees a "latest version" notice
        // and no config file is read.
        if (!CommonUtils.checkUpdateValidState()) {
            /* 当前APP版本号已经是最新,不用再更新 */
            MyDialog dialog = new MyDialog(current_activity_);
            dialog.setDialogType(MyDialog.INFODISPLAY);
            dialog.setTexts("提示", "当前已经是最新版本,无需更新", "确定", null);
            dialog.show();
            return;
        }

        /* 调出系统文件夹的configure文件 */
        File path = CommonUtils.context.getDir("resource", Context.MODE_PRIVATE);
        File update_config_file = new File(path, "android.json");
        /* 读取文件的内容,读取失败时为null */
        JSONObject update_config = CommonUtils.getLocalJsonFile(update_config_file);
        try {
            if (update_config != null) {
                String info = update_config.getString("info");
                String download_url = update_config.getString("url");
                // if_force is passed straight to setDialogType, so its number picks which MyDialog
                // mode is shown, for example forced or optional.
                int if_force = update_config.getInt("if_force");
                LogUtils.i(getFragmentName(), "配置文件读取内容中if_fores = " + if_force + "; url = " + download_url);
                MyDialog dialog = new MyDialog(current_activity_);
                dialog.setDialogType(if_force);
                dialog.setTexts("发现新版本,是否升级?", info, "立即升级", "下次再说");
                dialog.setContentUrl(download_url);
                dialog.show();
            } else {
                LogUtils.e(getFragmentName(), "更新文件的配置文件出错!!");
            }
        } catch (JSONException e) {
            LogUtils.e(getFragmentName(), "处理json文件出错,错误为:" + e);
        }
    }

    /* 右上角功能设置 */
    private void HandleRightPageConfigJson(JSONObject json_obj) {
        // Looks up the shared pulldown button in the activity's title bar each time, since every
        // page load may change it or hide it.
        Button pulldown_button = (Button) current_activity_.findViewById(R.id.title_pulldown_button);
        JSONObject pulldown_obj = json_obj.optJSONObject("pulldown");
        if (pulldown_obj != null) {
            LogUtils.i(getFragmentName(), "处理pulldown部分: " + pulldown_obj.toString());
            // The button is made visible and the key is stored before the values are parsed. If
            // parsing fails partway, those earlier changes stay.
            try {
                pulldown_button.setTextColor(Color.parseColor(title_font_color_));
                pulldown_button.setVisibility(View.VISIBLE);
                String title_str = pulldown_obj.getString("title");
                String current_value_str;
                pulldown_key_str_ = pulldown_obj.getString("key");
                // Labels the button with the key's current value in the URL, or with the selected
                // item's title once a choice was made. If the key is missing from the URL, the
                // configured "title" is shown.
                current_value_str = ProcessUrl(current_url, pulldown_key_str_, 0, null);
                if (current_value_str != null) {
                    LogUtils.i(getFragmentName(), "找到原url中的value值了:" + current_value_str);
                    pulldown_button.setText(current_value_str);
                } else {
                    LogUtils.i(getFragmentName(), "没找到url中的key=value,设置为配置文件中预设标题:" + title_str);
                    pulldown_button.setText(title_str);
                }
                JSONArray pulldown_item_list = pulldown_obj.getJSONArray("values");
                int pulldown_item_count = pulldown_item_list.length();
                // Both arrays are rebuilt with the length of "values", so item i's text and value
                // always share the same index.
                pulldown_value_array_ = new String[pulldown_item_count];
                pulldown_value_title_array_ = new String[pulldown_item_count];
                for (int i = 0; i < pulldown_item_count; i++) {
                    JSONObject pulldown_item = pulldown_item_list.getJSONObject(i);
                    pulldown_value_title_array_[i] = pulldown_item.getString("text");
                    pulldown_value_array_[i] = pulldown_item.getString("value");
                }
                LogUtils.i(getFragmentName(), "成功处理完成pulldown数组");
            } catch (JSONException e) {
                LogUtils.e(getFragmentName(), "处理json配置时出错: " + e);
            } catch (Exception e) {
                LogUtils.e(getFragmentName(), "处理json配置时出错: " + e);
            }
        } else {
            LogUtils.i(TAG, "配置文件中不含pulldown");
            /* 不含有pulldown接口则隐藏按钮 */
            pulldown_button.setVisibility(View.GONE);
        }
    }

    /*
     *   对目标url的key值进行操作,type = 0 对应获取当前key对应的value值
     *                                type = 1 对应将key对应的value设置为replace_str,构成新的url
     *
     *
     * */
    private String ProcessUrl(String url_str, String key_str, int type, String replace_str) {

        /* 找到原url中的value值, 注意:必须包括=号 */
        if (url_str.contains("?" + key_str + "=") || url_str.contains("&" + key_str + "=")) {
            // When only one of "?key=" or "&key=" occurs, the other indexOf gives -1, and adding 1
            // leaves the index of the one found. For "a.html?page=2&sort=1" with key "sort": -1 +
            // 13 + 1 = 13.
            int start_index = url_str.indexOf("?" + key_str + "=") + url_str.indexOf("&" + key_str + "=") + 1;
            // Continuing the example: "=" after 13 is at 18, no "&" follows, so the value is
            // substring(19), which is "1".
            int sub_str_start_index = url_str.indexOf("=", start_index);
            int end_index = url_str.indexOf("&", sub_str_start_index);
            String current_value_str;
            if (end_index == -1) {
                current_value_str = url_str.substring(sub_str_start_index + 1);
            } else {
                current_value_str = url_str.substring(sub_str_start_index + 1, end_index);
            }
            LogUtils.i(getFragmentName(), "=号后面的value值是:" + current_value_str);
            // Type 0 returns a display string, and any other type returns a rewritten URL.
            if (type == 0) {
                /* 根据当前选中的下拉项得到标题显示的内容,尚未选择时显示url中的value值 */
                return pulldown_current_index == -1 ? current_value_str : pulldown_value_title_array_[pulldown_current_index];

            } else {
                /* 替换成新的url, 注意点击后的str为value */
                if (end_index == -1) {
                    // Keeps everything up to and including "=", then adds the new value and any
                    // later parameters. With replace_str "3", the example becomes
                    // "a.html?page=2&sort=3".
                    return url_str.substring(0, sub_str_start_index + 1) + replace_str;
                } else {
                    return url_str.substring(0, sub_str_start_index + 1) +
                            replace_str + url_str.substring(end_index);
                }
            }
        } else {
            // With the key absent, type 0 gives null even if a menu item was chosen, and the
            // caller then falls back to the configured title.
            if (type == 0) {
                /* 注意这个地方===如果没找到,返回null*/
                return null;
            } else {
                /* 替换成新的url, 注意点击后的str为value */
                /* 需要将key=value拼接到url中 */
                if (url_str.contains("?")) {
                    // Appends the pair with the right separator, for example "a.html" + key "sort"
                    // + "3" gives "a.html?sort=3".
                    return url_str + "&" + key_str + "=" + replace_str;
                } else {
                    return url_str + "?" + key_str + "=" + replace_str;
                }

            }
        }
    }

    /* 根据当前请求url跳转到对应的主页面分栏 */
    private void mainPageJump(int index) {
        // Jumps only when the activity is not already on that tab, and then clears this web view's
        // history so Back does not return to the foreign URL.
        if (index != ((MainPageActivity) current_activity_).getTabIndex()) {
            ((MainPageActivity) current_activity_).jumpToSpecialTab(index);
            /* 清空当前的历史栈 */
            LogUtils.i(getFragmentName(), "清空当前历史栈");
            web_view_.resetHistoryStack();
        }
    }

    /* 用于对标题的刷新 */
    public void RefreshTitleText() {
        // Does nothing until a URL, the root URL and a title are all known, which happens after
        // the first getTitle.
        if ((current_url == null) || (root_url_ == null) || (current_title == null)) {
            return;
        }
        TextView title_text_view = (TextView) current_activity_.findViewById(R.id.title_tv);
        View title_bar = current_activity_.findViewById(R.id.title_bar);
        title_text_view.setText(current_title);
        // Without a connection the page and title bar are hidden and the error image is shown.
        // Tapping the image calls RefreshURL.
        if (CommonUtils.haveInternet()) {
            web_view_.setVisibility(View.VISIBLE);
            load_err_image_view_.setVisibility(View.GONE);
        } else {
            web_view_.setVisibility(View.GONE);
            load_err_image_view_.setVisibility(View.VISIBLE);
            title_bar.setVisibility(View.GONE);
        }
    }

    /* 刷新当前的url */
    public void RefreshURL() {
        if (root_url_ != null) {
            LogUtils.i(getFragmentName(), "刷新主页");
            if (web_view_ != null)  {
                // Clears history before reloading the root, so Back after a refresh does not step
                // through earlier pages.
                web_view_.resetHistoryStack();
                web_view_.loadUrl(root_url_);
            } else {
                LogUtils.i(getFragmentName(), "WebView还未被初始化");
            }

        } else {
            LogUtils.e(getFragmentName(), "没有读到root_url");
        }

    }

    /* 显示加载错误图片 */
    public void showLoadErrPage() {
        // Both views are null before onViewCreated, and then the call does nothing.
        if ((web_view_ != null) && (load_err_image_view_ != null)) {
            web_view_.setVisibility(View.GONE);
            load_err_image_view_.setVisibility(View.VISIBLE);
        }
    }

    /* 从webview的内容中拷贝到剪切板上 */
    public void copyToClipboard(String content) {

        // Null or empty text is logged and no clipboard write or toast happens.
        if ((content == null) || (content.equals(""))) {
            LogUtils.e(TAG, "拷贝到剪切板中的内容为空");
            return;
        }
        // Uses the text-only ClipboardManager.setText and then confirms to the user with a long
        // toast.
        ClipboardManager clipboard_manager = (ClipboardManager) current_activity_.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard_manager.setText(content);
        Toast.makeText(current_activity_, "所选内容已经复制到剪切板", Toast.LENGTH_LONG).show();
    }

    /* 显示下拉菜单 */
    public void showPopupMenu() {
        // The popup is placed at the title pulldown button and is given a transparent background.
        MyPopupMenu popup_menu = new MyPopupMenu(current_activity_);
        /* 设置popupmenu的背景为透明 */
        popup_menu.setBackgroundDrawable(new BitmapDrawable(current_activity_.getResources(), (Bitmap) null));
        popup_menu.showLocation(R.id.title_pulldown_button);
        // Items are set only after HandleRightPageConfigJson has parsed a pulldown list. Before
        // that, the menu has no entries from this fragment.
        if (pulldown_value_title_array_ != null) {
            popup_menu.setContentList(pulldown_value_title_array_);
        }
        popup_menu.SetOnItemSelectedListener(this);
    }

    /* 当下拉菜单选择其中一项之后,对当前页面进行重新加载 */
    @Override
    public void onItemSelected(int index) {
        // Storing the index makes ProcessUrl type 0 show this item's title on the next head
        // update. This needs the pulldown arrays and key to be set already.
        pulldown_current_index = index;
        LogUtils.i(TAG, "第" + pulldown_current_index + "个item被选中");
        String value = pulldown_value_array_[index];
        // Replaces or adds the key's value in the current URL and loads the result in place.
        String refresh_url = ProcessUrl(current_url, pulldown_key_str_, 1, value);
        LogUtils.i(TAG, "重新载入页面:" + refresh_url);
        web_view_.loadUrl(refresh_url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The error image works as a retry button and reloads the root URL.
            case R.id.load_err_imageview: {
                RefreshURL();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is stored before any view exists, so the callbacks registered in initViews
        // can use it.
        current_activity_ = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout is only inflated here. View lookup and loading wait for onViewCreated.
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts loading root_url_, so SetAttributes must already have set it.
        initViews(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getFragmentName() {
        // Adds the tab index to log tags so messages from several tab fragments can be told apart.
        return "第 " + current_fragment_index_ + " 个" + TAG;
    }
}
