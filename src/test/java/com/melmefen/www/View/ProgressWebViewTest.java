/*
 * Exercises how the main page's web view handles links and page-head config. It covers ** app
 * links for calls, updates, sharing and the clipboard, and links that open the login or inside
 * screens. It also covers the error page, the progress bar and tab switching, plus a
 * [PageConfigJson] head that builds the pull-down menu or keeps a page out of history. openHome
 * serves content, opens the main page and reports the home page as started, and head feeds page
 * source through the web view's native script object.
 */
package com.melmefen.www.View;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmefen.www.AppHost;
import com.melmefen.www.R;
import com.melmefen.www.mainpage.MainPageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Links and page head config in the main page's web pages (ProgressWebView with WebViewFragment). */
@RunWith(RobolectricTestRunner.class)
public class ProgressWebViewTest {

    /**
     * Later assertions expect this exact address back, as the previous page or as the page after a
     * login.
     */
    private static final String HOME = AppHost.BASE + "index.html";
    private final AppHost host = new AppHost();
    private MainPageActivity main;
    private ProgressWebView web;
    private WebViewClient client;

    @After
    public void tearDown() throws InterruptedException {
        host.stop();
    }

    private void openHome() throws Exception {
        host.serve();
        main = host.mainPage();
        web = main.findViewById(R.id.web_view);
        client = shadowOf(web).getWebViewClient();
        // Reporting the home page as started gives the view its current URL and first history
        // entry, which the error-page and login cases rely on.
        client.onPageStarted(web, HOME, null);
    }

    private String lastUrl() {
        return shadowOf(web).getLastLoadedUrl();
    }

    private void head(String config) throws Exception {
        // showSource is called the way page script would call it, with a minimal head wrapped
        // around the given config.
        AppHost.callNative(web, "showSource", "<head><title>t</title>" + config + "</head>");
    }

    @Test
    public void specialLinksOpenTheirDialogsAndScreens() throws Exception {
        openHome();
        client.shouldOverrideUrlLoading(web, "**tel://10086");
        Dialog call = ShadowDialog.getLatestDialog();
        assertEquals("确定拨打此电话号码:10086", ((TextView) call.findViewById(R.id.dialog_sub_title)).getText().toString());
        call.findViewById(R.id.dialog_btn_left).performClick();
        Intent dial = AppHost.nextScreen();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        client.shouldOverrideUrlLoading(web, "**update");
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("发现新版本,是否升级?", ((TextView) update.findViewById(R.id.dialog_title)).getText().toString());

        // A login page opens LoginWebActivity, passing the login address and the current page
        // joined by a full-width semicolon in URL.
        client.shouldOverrideUrlLoading(web, AppHost.BASE + "login.html");
        Intent login = AppHost.nextScreen();
        assertEquals(".myaccount.LoginWebActivity", login.getComponent().getShortClassName());
        assertEquals(AppHost.BASE + "login.html；" + HOME, login.getStringExtra("URL"));

        // Any other page on the site opens InsidePageActivity with its address, a title background
        // colour and 0 for hiding the title.
        client.shouldOverrideUrlLoading(web, AppHost.BASE + "detail.html?id=7");
        Intent inside = AppHost.nextScreen();
        assertEquals(".mainpage.InsidePageActivity", inside.getComponent().getShortClassName());
        assertEquals(AppHost.BASE + "detail.html?id=7", inside.getStringExtra("URL"));
        assertEquals("#3E7BF6", inside.getStringExtra("TITLE_BACK_COLOR"));
        assertEquals(0, inside.getIntExtra("IF_HIDE_TITLE_INSIDE", -1));
    }

    @Test
    public void aShareLinkOpensTheShareScreenWithItsOwnTextsOrTheDefaults() throws Exception {
        openHome();
        client.shouldOverrideUrlLoading(web, "**share://{\"title\":\"标题\",\"message\":\"正文\",\"url\":\"http://s.example/\"}");
        Intent send = AppHost.nextScreen().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("标题", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("正文 http://s.example/", send.getStringExtra(Intent.EXTRA_TEXT));

        // A payload that is not valid JSON falls back to the share strings from the resources.
        client.shouldOverrideUrlLoading(web, "**share://not json");
        send = AppHost.nextScreen().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.share_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.share_message) + " " + main.getString(R.string.share_url),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void inPageLinksCopyGoBackFromErrorsShowProgressAndJumpToTabs() throws Exception {
        openHome();
        client.shouldOverrideUrlLoading(web, "**copy_to_clipboard://复制我");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制我", clipboard.getText().toString());

        // With no earlier page, the error page leaves the current one.
        client.shouldOverrideUrlLoading(web, AppHost.BASE + "error.html");
        assertEquals(HOME, web.webViewPeek());
        client.onPageStarted(web, AppHost.BASE + "detail.html", null);
        // Once detail.html has started, the error page makes the view load the page before it,
        // HOME.
        client.shouldOverrideUrlLoading(web, AppHost.BASE + "error.html");
        assertEquals(HOME, lastUrl());

        // The progress bar is the web view's first child: at 40 it shows with that value, and at
        // 100 it hides.
        ProgressBar progress = (ProgressBar) web.getChildAt(0);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // news.html loads in place, and once it starts the main page switches to tab index 2.
        client.shouldOverrideUrlLoading(web, AppHost.BASE + "news.html");
        assertEquals(AppHost.BASE + "news.html", lastUrl());
        client.onPageStarted(web, AppHost.BASE + "news.html", null);
        assertEquals(2, main.getTabIndex());

        // A web view built in code works as one from a layout.
        assertFalse(new ProgressWebView(main).webViewGoBack());
    }

    @Test
    public void thePageHeadFillsThePullDownMenuAndKeepsPagesOutOfHistory() throws Exception {
        openHome();
        // The config sits between [PageConfigJson] markers: pulldown gives the button title, the
        // query key and the menu items with their text and value.
        String pulldown = "[PageConfigJson]{\"pulldown\":{\"title\":\"全部\",\"key\":\"type\",\"values\":"
                + "[{\"text\":\"甲\",\"value\":\"a\"},{\"text\":\"乙\",\"value\":\"b\"}]}}[/PageConfigJson]";
        // A key already in the URL before any pick shows its value.
        client.onPageStarted(web, HOME + "?type=b", null);
        head(pulldown);
        Button button = main.findViewById(R.id.title_pulldown_button);
        assertEquals("b", button.getText().toString());
        client.onPageStarted(web, HOME + "?x=1", null);
        head(pulldown);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Without the key in the URL, the button shows the pulldown title.
        assertEquals("全部", button.getText().toString());
        // Picking an item appends key=value, then replaces it.
        String[] picked = {HOME + "?x=1&type=b", HOME + "?x=1&type=a"};
        // Index 1 is 乙 with value b and index 0 is 甲 with value a, so picked[i] is the expected
        // address after each click.
        int[] items = {1, 0};
        for (int i = 0; i < 2; i++) {
            button.performClick();
            // The menu is the latest popup window, and its layout holds one child per value.
            ViewGroup menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                    .getContentView().findViewById(R.id.popupmenu_layout);
            assertEquals(2, menu.getChildCount());
            menu.getChildAt(items[i]).performClick();
            assertEquals(picked[i], lastUrl());
            client.onPageStarted(web, picked[i], null);
            head(pulldown);
            // After a pick has been reported as started, the button shows the chosen item's text
            // instead of its value.
            assertEquals(i == 0 ? "乙" : "甲", button.getText().toString());
        }
        // The same page with another query is no new history entry; a no_record page is none.
        client.onPageStarted(web, AppHost.BASE + "pay.html", null);
        // pay.html is marked no_record and its head has no pulldown, so the button hides.
        head("[PageConfigJson]{\"properties\":\"no_record\"}[/PageConfigJson]");
        // Idling runs the UI work that the native call posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(HOME, web.webViewPeek());
        assertFalse(web.webViewGoBack());

        AppHost.callNative(web, "appVersion");
        shadowOf(Looper.getMainLooper()).idle();
        // appVersion answers by loading a javascript: URL that calls the page's call function with
        // the version reply.
        assertEquals("javascript:call('getVersion, 0,1.0')", lastUrl());
    }
}
