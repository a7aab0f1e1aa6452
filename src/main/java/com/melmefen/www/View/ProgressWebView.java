/*
 * Hosts web pages in a WebView that shows a horizontal load-progress bar pinned to the visible top
 * edge, and keeps its own URL history stack instead of relying on the WebView's back list.
 * MyWebViewClient pushes URLs as pages start. It also routes special link markers, login, error
 * and out-of-tab URLs to an OnWebCallBack. After each page finishes, it injects script that hands
 * the page's HTML back to InJavaScriptLocalObj.showSource, which parses a [PageConfigJson] block,
 * forwards it to the callback and pops the stack for pages marked no_record. The public history
 * methods wrap the client, and a flag set before a back navigation stops the reloaded page from
 * being pushed a second time.
 */
package com.melmefen.www.View;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melmefen.www.R;
import com.melmefen.www.utils.CommonUtils;
import com.melmefen.www.utils.CommonVariables;
import com.melmefen.www.utils.LogUtils;
import com.melmefen.www.utils.OnWebCallBack;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ProgressWebView extends WebView{

    private final String TAG = "ProgressWebView";

    /**
     * Added as a child view; its layout position follows the scroll offset so it stays at the top
     * of the visible area.
     */
    private ProgressBar progress_bar_;
    private ImageView load_error_image_;

    /**
     * Receiver of page events and routed URLs; every use is null-checked, so without it pages
     * still load but shouldOverrideUrlLoading returns false and no history is recorded.
     */
    private OnWebCallBack onweb_callback_;

    /**
     * Kept as a field, not only registered, because the public history methods delegate to it.
     */
    private MyWebViewClient web_view_client_;

    public ProgressWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    public ProgressWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The progress bar is created before the clients are set, so their callbacks find it
        // already in place.
        initView(context);

        web_view_client_ = new MyWebViewClient();
        setWebViewClient(web_view_client_);
        setWebChromeClient(new WebChromeClient());

        initWebViewSettings();

        this.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Consuming the long press keeps the WebView's default long-press handling, such
                // as text selection, from starting.
                return true;
            }
        });
    }

    public ProgressWebView(Context context) {
        this(context, null);
    }

    /*
     * Initiation for the setting of the webview as well as add the interface to allow the code in js to
     * call native functions.
     */
    @SuppressLint("JavascriptInterface") @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void initWebViewSettings() {
        getSettings().setJavaScriptEnabled(true);
        // Exposes InJavaScriptLocalObj to page script as window.native; onPageFinished relies on
        // this name when it injects the showSource call, and pages can call native.appVersion().
        addJavascriptInterface(new InJavaScriptLocalObj(), "native");

        // Always load from the network, never from the cache
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Enable File Access
        getSettings().setAllowFileAccess(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
    }

    /*
     * Initiate the basic widget and view.
     */
    private void initView(Context context) {
        progress_bar_ = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Full width, 20 pixels high, placed at 0,0 in the WebView's absolute layout;
        // onScrollChanged later moves these x and y values.
        progress_bar_.setLayoutParams(new AbsoluteLayout.LayoutParams(MarginLayoutParams.MATCH_PARENT, 20, 0, 0));
        Drawable drawable = context.getResources().getDrawable(R.drawable.progress_bar_states);
        progress_bar_.setProgressDrawable(drawable);
        addView(progress_bar_);
    }

    /*
     * Set the Interface for the callback of webView status. Control by interface.
     */
    public void setOnWebCallback(OnWebCallBack onwebcallback) {
        onweb_callback_ = onwebcallback;
    }

    /*
     * Return to the previous page in the webview when using the web click back.
     */
    public boolean webViewGoBack() {
        boolean can_go_back = true;
        // Back is possible only when the stack holds at least two URLs, so the first page is never
        // popped.
        if (web_view_client_.getCanGoBack()) {
            // Set before loading so onPageStarted does not push the reloaded URL again;
            // onPageStarted clears the flag. Example: stack [A, B, C] pops to [A, B] and loads B,
            // leaving [A, B].
            web_view_client_.setIsGoingBackState(true);
            if (web_view_client_.popLastPageUrl()) {
                loadUrl(webViewPeek());
            } else {
                can_go_back = false;
            }
        } else {
            can_go_back = false;
        }
        return can_go_back;
    }

    /*
     * Get the current top element of the stack.
     */
    public String webViewPeek() {
        // Returns null when the stack is empty.
        LogUtils.i(TAG, "Top of the stack is :" + web_view_client_.getTopUrl());
        return web_view_client_.getTopUrl();
    }

    /*
     * Clear the history stack.
     */
    public void resetHistoryStack() {
        web_view_client_.resetHistoryStack();
    }

    /*
     * When executing the special logics, we would have to specify some special interface to the position
     * of the history stack.
     */
    public void addSpecialReturnUrlIntoHistoryStack(String spec_url) {
        web_view_client_.addSpecUrl(spec_url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    final class InJavaScriptLocalObj {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void showSource(String html) {
            // The marker [PageConfigJson] is 16 characters long, so start + 16 is the first
            // character of the JSON and end is where the closing marker begins.
            StringBuilder str_buf = new StringBuilder(html);
            int start = str_buf.indexOf("[PageConfigJson]");
            int end = str_buf.lastIndexOf("[/PageConfigJson]");
            // Both markers must be present; a page without them still reaches the callback, with
            // an empty JSON object.
            if (start != -1 && end != -1) {
                String json_str = str_buf.substring(start + 16, end);

                try {
                    JSONObject json_obj = new JSONObject(json_str);
                    // head json交给JAVA页面去解析
                    if (onweb_callback_ != null) {
                        onweb_callback_.getHtmlHead(json_obj);
                    }
                    // 页面配置的properties含no_record时，表示此页面不允许记录
                    String properties = json_obj.optString("properties");
                    // 如果html的head不为空并且有"properties"时，表示该页面是特殊页面。
                    if (properties != null && !properties.equals("")) {
                        LogUtils.i(TAG, "需要处理页面的特殊属性");
                        // 如果页面是no_record，那么将栈顶的url弹出。
                        if (properties.contains("no_record")) {
                            LogUtils.i(TAG, "当前页面是特殊跳转页,需要弹出栈");
                            // 此方法在JavaBridge线程中调用, 历史栈只在UI线程中修改
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // Removes the URL that onPageStarted pushed for this page,
                                    // unless it is the only entry left.
                                    web_view_client_.popLastPageUrl();
                                }
                            });
                        }
                    } else {
                        LogUtils.i(TAG, "配置文件中不含特殊属性");
                    }
                } catch (JSONException e) {
                    LogUtils.e(TAG, "创建json对象时出错," + e);
                }
            } else {
                if (onweb_callback_ != null) {
                    JSONObject json_obj = new JSONObject();
                    onweb_callback_.getHtmlHead(json_obj);
                }
            }
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void appVersion() {
            String version_name = CommonUtils.getCurrentVersionName();
            LogUtils.d(TAG, "网页调取本地Java代码获取到版本号: " + version_name);
            // Passed as one string argument to the page's own call function, for example
            // getVersion, 0,1.2 when the version name is 1.2.
            final String version_info = "getVersion, 0,"+ version_name;
            // loadUrl must run on the UI thread, not on the JavaBridge thread that calls this.
            post(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript:call('" + version_info + "')");
                }
            });
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int x_old, int y_old) {
        // The cast works because WebView is an AbsoluteLayout subclass and initView gave the bar
        // AbsoluteLayout parameters.
        LayoutParams lp = (LayoutParams) progress_bar_.getLayoutParams();
        // Moving the bar's origin to the scroll offset keeps it at the top-left of what is on
        // screen instead of scrolling away with the content.
        lp.x = x;
        lp.y = y;
        progress_bar_.setLayoutParams(lp);
        super.onScrollChanged(x, y, x_old, y_old);
    }

    /*
     * Webchromeclient
     */
    public class WebChromeClient extends android.webkit.WebChromeClient {
        @SuppressLint({ "NewApi", "Override" })
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar is hidden; any lower value shows it again, so a new load after a
            // finished one makes it reappear.
            if (newProgress == 100) {
                progress_bar_.setVisibility(GONE);
            } else {
                if (progress_bar_.getVisibility() == GONE)
                    progress_bar_.setVisibility(VISIBLE);
                progress_bar_.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        /*
         * Show the content of window.alert as a toast.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            LogUtils.i(TAG, "JsAlert数据是: " + "url = " + url + "; message = " + message);
            // The toast text is the URL directly followed by the message, with no separator.
            Toast.makeText(CommonUtils.context, url + message, Toast.LENGTH_LONG).show();
            // Handled here, so the default alert dialog does not show as well.
            result.confirm();
            return true;
        }
        
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            LogUtils.d("ShowMote", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
            // Returning true marks the message handled after it has been logged.
            return true;
        }
    }

    /*
     * WebviewClient.
     */
    public class MyWebViewClient extends WebViewClient {

        /**
         * True while a back navigation loads a page already in the stack; onPageStarted then skips
         * recordUrl and resets it to false.
         */
        private boolean isLoadHistoryUrl_;
        /**
         * History stack with the current page as the last element; recordUrl pushes,
         * popLastPageUrl pops but never below one entry.
         */
        private ArrayList<String> history_urls = new ArrayList<>();
        /**
         * True from onPageStarted until onPageFinished; a login URL seen in that window is treated
         * as a redirect.
         */
        private boolean isRedirecting_ = false;
        /**
         * Read once when the client is built, from the config's interfaces section under login.
         */
        private String login_url_ = (String) CommonUtils.getConfigJsonItemToObject("interfaces",
                "login", null);

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtils.e(TAG, "Get error Code : " + errorCode + ";Description " + description + "; Failing Url is : "
                    + failingUrl);
            if (onweb_callback_ != null) {
                // Reports result code 5 with an empty payload; the failing URL is only logged.
                onweb_callback_.getResponseType(5, "");
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // Falls back to the raw URL if decoding fails, so the matching below still runs.
            String decoded_url = url;
            String target_url = "";
            try {
                decoded_url = URLDecoder.decode(url, "UTF-8");
                LogUtils.i(TAG, "shouldOverrideUrlLoading的url是:" + decoded_url);
            } catch (Exception e) {
                LogUtils.i(TAG, "解码URL出错");
            }
            LogUtils.i(TAG, "获取到的登录的URL是: " + login_url_);
            boolean handled = false;
            if (onweb_callback_ != null) {
                // Returning true stops the WebView from loading the URL itself; each branch below
                // decides what, if anything, loads. Without a callback the method returns false
                // and the WebView loads the URL normally.
                handled = true;
                // 拨打tel电话页面
                if (decoded_url.contains("tel:")) {
                    if (decoded_url.contains("**tel://")) {
                        onweb_callback_.getResponseType(0, decoded_url.substring(decoded_url.indexOf("*")));
                    }
                } else if (decoded_url.contains("**update")) {
                    onweb_callback_.getResponseType(2, decoded_url);
                    // 分享页面
                } else if (decoded_url.contains("**share://")) {
                    onweb_callback_.getResponseType(1, decoded_url);
                    // 登录页面
                } else if (decoded_url.contains(login_url_)) {
                    // 当前页面处于单页的打开状态
                    if (((CommonVariables)CommonUtils.application).getCurrentPageState() == 0) {
                        // 如果登录页面存在重定向，需要将主页的URL记录到历史栈中。
                        if (isRedirecting_) {
                            String main_url = ((CommonVariables)CommonUtils.application).getTabsUrlArray().get(0);
                            recordUrl(main_url);
                        }
                        target_url = history_urls.get(history_urls.size() - 1);
                    } else if (((CommonVariables)CommonUtils.application).getCurrentPageState() == 3) {
                        // 当页面是重定向的时候，说明页面经过了登陆页而可能包含了非主页的页面。
                        if (isRedirecting_) {
                            // 当历史栈中页面大于1的时候，将栈顶页面作为跳转URL并弹出。
                            // 否则同样弹出，并记录当前外页激活状态的URL。
                            if (history_urls.size() > 1) {
                                target_url = history_urls.get(history_urls.size() - 1);
                                popLastPageUrl();
                            } else {
                                target_url = history_urls.get(history_urls.size() - 1);
                                popLastPageUrl();
                                String main_page_url = ((CommonVariables)CommonUtils.application).getCurrentTabUrl();
                                LogUtils.i(TAG, "获取到当前外页的激活状态的URL是: " + main_page_url);
                                recordUrl(main_page_url);
                            }
                        } else {
                            target_url = history_urls.get(history_urls.size() - 1);
                        }
                    } else if (((CommonVariables)CommonUtils.application).getCurrentPageState() == 1) {
                        // recordUrl accepts the login URL in state 1, so it becomes the top and
                        // the target and is loaded right away.
                        recordUrl(decoded_url);
                        target_url = history_urls.get(history_urls.size() - 1);
                        loadUrl(target_url);
                    } else {
                        target_url = history_urls.get(history_urls.size() - 1);
                    }
                    if (target_url.equals("")) {
                        LogUtils.e(TAG, "Target_url是空!!!!");
                    }
                    // 将登录页面和目标页面的URL交给回调
                    onweb_callback_.getResponseType(3, decoded_url + "；" + target_url);

                    // 断网页面
                } else if (decoded_url.contains("error.html")) {
                    // With no earlier page in the history, the current page stays.
                    if (history_urls.size() > 1) {
                        // Drops the error page's entry and reloads the entry beneath it.
                        history_urls.remove(history_urls.size() - 1);
                        loadUrl(history_urls.get(history_urls.size() - 1));
                    }
                    // 复制文本到剪切板
                } else if (decoded_url.contains("**copy_to_clipboard://")) {
                    onweb_callback_.getResponseType(6, decoded_url);
                } else {
                    // The original, undecoded URL is what gets loaded.
                    if (((CommonVariables)CommonUtils.application).getCurrentPageState() != 0) {
                        // 非单页状态直接载入原始URL
                        loadUrl(url);
                    } else {
                        // 单页状态：不属于主页Tab的URL交给回调处理，否则直接载入
                        if (CommonUtils.getMainPageTabIndexFromUrl(decoded_url) == -1) {
                            onweb_callback_.getResponseType(4, decoded_url);
                        } else {
                            loadUrl(url);
                        }
                    }
                }
            }
            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtils.i(TAG, "onPageStarted");
            isRedirecting_ = true;
            if (onweb_callback_ != null) {
                // All recording happens inside this check, so without a callback the history stack
                // stays empty and webViewGoBack returns false.
                onweb_callback_.getUrl(url);
                onweb_callback_.setProgressBarState(1);
                // 当前选项卡有没有记录这个url？
                if (!isLoadHistoryUrl_)
                    recordUrl(url);
                setIsGoingBackState(false);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtils.i(TAG, "onPageFinished");
            isRedirecting_ = false;
            // The injected script sends the html element's content, wrapped in head tags, to
            // showSource through the native interface; the config markers are searched in that
            // text.
            view.loadUrl("javascript:window.native.showSource('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            if (onweb_callback_ != null) {
                onweb_callback_.getTitle(view.getTitle());
                onweb_callback_.setProgressBarState(0);
            }
            super.onPageFinished(view, url);
        }

        /*
         * 记录页面的URL栈数组。
         */
        private void recordUrl(String url) {
            // Login URLs are recorded only in page state 1. A URL already in the stack truncates
            // everything above it instead of being added again, so [A, B, C] plus B gives [A, B].
            if (!url.contains(login_url_) || ((CommonVariables)CommonUtils.application).getCurrentPageState() == 1) {
                if (CommonUtils.indexFromURLArray(history_urls, url) == -1) {
                    history_urls.add(url);
                } else {
                    int last_index = CommonUtils.indexFromURLArray(history_urls, url);
                    LogUtils.i(TAG, "The history array has same one, remove all the urls behind it. The special one's index is " + last_index);
                    while (history_urls.size() > last_index + 1) {
                        history_urls.remove(history_urls.size() - 1);
                    }
                }
            }
            LogUtils.i(TAG, "历史记录队列中的URL有:" + history_urls.toString());
        }

        /*
         * Pop the top url of the history stack; returns false when no more than one url is left.
         */
        public boolean popLastPageUrl() {
            boolean popped = true;
            if (history_urls.size() > 1) {
                history_urls.remove(history_urls.size() - 1);
            } else {
                popped = false;
            }
            return popped;
        }

        /*
         * Get access to can webview back or not.
         */
        public boolean getCanGoBack() {
            return history_urls.size() > 1;
        }

        /*
         * Get the history array top value
         */
        public String getTopUrl() {
            return history_urls.size() > 0 ? history_urls.get(history_urls.size() - 1) : null;
        }

        /*
         * If the page is in the going back step, there will be no need to add the url into the array.
         */
        public void setIsGoingBackState(boolean state) {
            isLoadHistoryUrl_ = state;
        }

        /*
         * Clear the history array.
         */
        public void resetHistoryStack() {
            if (history_urls.size() > 0)
                history_urls.clear();
        }

        /*
         * Add an url to the second position of the stack.
         */
        public void addSpecUrl(String url) {
            // Needs a non-empty stack. If the URL is absent it is inserted just below the top, so
            // [A, B] plus S gives [A, S, B].
            if (url!= null && history_urls.size() > 0) {
                int last_index = CommonUtils.indexFromURLArray(history_urls, url);
                if (last_index != -1) {
                    LogUtils.i(TAG, "The history array has same one, remove the urls between it. The special one's index is " + last_index);
                    int length = history_urls.size();
                    // Removes length - 2 - last_index entries at index last_index + 1, keeping
                    // everything up to the match plus the top. Example: size 5 with a match at 1
                    // removes two, leaving [e0, match, top]. A match at the top or just below it
                    // removes nothing.
                    for (int i = last_index; i < length - 2; i++) {
                        history_urls.remove(last_index + 1);
                    }
                } else {
                    history_urls.add(history_urls.size() - 1, url);
                }
                LogUtils.i(TAG, "添加次顶层元素成功!当前栈内元素是:" + history_urls.toString());
            }
        }
    }
}
