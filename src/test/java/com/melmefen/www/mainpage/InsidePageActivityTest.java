/*
 * Drives the inside page under Robolectric by firing its web client callbacks and clicks by hand,
 * then checking views, loaded URLs and the result handed back. Each test opens the page through
 * openInside, which has the main page's web view intercept a non-tab link and then starts the
 * screen that was requested. A test can deliver the inside page's result to the saved main page
 * and check what main_web loads next. The tests cover the title bar, the login hand-off, load
 * errors, the return to a tab, the tab widget, the pull-down menu and back-key history.
 */
package com.melmefen.www.mainpage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.melmefen.www.AppHost;
import com.melmefen.www.R;
import com.melmefen.www.View.ProgressWebView;
import com.melmefen.www.myaccount.LoginWebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InsidePageActivityTest {

    /**
     * PAGE is a detail page that matches no tab, so the main page sends it to a new inside page
     * instead of loading it in place.
     */
    private static final String PAGE = AppHost.BASE + "detail.html";
    /**
     * The served config names "login.html" as its login interface, so web clients hand this URL to
     * the login screen.
     */
    private static final String LOGIN = AppHost.BASE + "login.html";
    private final AppHost host = new AppHost();
    private MainPageActivity main;
    private ProgressWebView main_web;

    @After
    public void tearDown() throws InterruptedException {
        // JUnit runs @After even when an assertion throws, so the host is stopped after every
        // test.
        host.stop();
    }

    /** A link from the first tab's page that belongs to no tab opens the inside page. */
    private InsidePageActivity openInside() throws Exception {
        host.serve();
        main = host.mainPage();
        main_web = main.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(main_web).getWebViewClient();
        // The index page is reported as started before the override, as a real load would be; the
        // intercepted PAGE becomes the intent that nextScreen() returns.
        client.onPageStarted(main_web, AppHost.BASE + "index.html", null);
        client.shouldOverrideUrlLoading(main_web, PAGE);
        return host.start(AppHost.nextScreen());
    }

    /**
     * Only fires onPageStarted and loads nothing, so getLastLoadedUrl() stays the same; the tests
     * use it to act out a navigation.
     */
    private static void visit(ProgressWebView web, String url) {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    @Test
    public void showsTheCallersTitleReturnsTabUrlsAndShowsLoadErrors() throws Exception {
        InsidePageActivity inside = openInside();
        View title_bar = inside.findViewById(R.id.title_bar);
        assertEquals(View.VISIBLE, title_bar.getVisibility());
        // The colour is the config's title_back_color, which SplashActivityTest reads from the
        // served config.
        assertEquals(Color.parseColor("#3E7BF6"), ((ColorDrawable) title_bar.getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) inside.findViewById(R.id.title_tv)).getCurrentTextColor());
        ProgressWebView web = inside.findViewById(R.id.web_view);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // Once PAGE is started and finished it is the current page, and the login request below
        // carries it as its return part.
        visit(web, PAGE);
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);

        // The login interface opens the login form, again once back from it.
        for (int i = 0; i < 2; i++) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LOGIN);
            LoginWebActivity login = host.follow();
            // The extra joins the login URL and the page to return to with a full-width "；", not
            // an ASCII semicolon.
            assertEquals(LOGIN + "；" + PAGE, login.getIntent().getStringExtra("URL"));
            visit(login.findViewById(R.id.login_web_view), LOGIN);
            assertFalse(login.isFinishing());
            login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            host.runUntil(() -> true, 0);
        }

        View error = inside.findViewById(R.id.load_err_imageview);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; a failed load swaps the web view for the error
        // image.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", PAGE);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // Starting any later page brings the web view back and hides the error image.
        visit(web, AppHost.BASE + "detail2.html");
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // news.html is a tab's URL, so starting it ends the inside page with RESULT_OK and hands
        // the URL back under "RETURN_URL".
        visit(web, AppHost.BASE + "news.html");
        assertTrue(inside.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(inside).getResultCode());
        Intent result = shadowOf(inside).getResultIntent();
        assertEquals(AppHost.BASE + "news.html", result.getStringExtra("RETURN_URL"));
        shadowOf(main).receiveResult(inside.getIntent(), Activity.RESULT_OK, result);
        assertEquals(AppHost.BASE + "news.html", shadowOf(main_web).getLastLoadedUrl());

        // A caller that asks for the tabs gets them shown.
        assertEquals(View.GONE, inside.findViewById(R.id.inside_tab_widget).getVisibility());
        // The copy differs only in the extra set to 1; a fresh inside page started from it shows
        // the tab widget, while the first one keeps it GONE.
        Intent with_tabs = new Intent(inside.getIntent()).putExtra("IF_SHOW_TABS_INSIDE", 1);
        assertEquals(View.VISIBLE, host.start(with_tabs).findViewById(R.id.inside_tab_widget).getVisibility());
    }

    @Test
    public void aPullDownKeyAlreadyInTheUrlShowsItsValueAndFillsTheMenu() throws Exception {
        InsidePageActivity inside = openInside();
        ProgressWebView web = inside.findViewById(R.id.web_view);
        // The URL already carries type=b, and "type" is the pull-down key in the config below, so
        // the button shows the URL's value "b".
        visit(web, PAGE + "?type=b");
        // The page config sits between the [PageConfigJson] markers in the source handed to
        // showSource.
        AppHost.callNative(web, "showSource", "<head>[PageConfigJson]{\"pulldown\":{\"title\":\"全部\",\"key\":\"type\","
                + "\"values\":[{\"text\":\"甲\",\"value\":\"a\"},{\"text\":\"乙\",\"value\":\"b\"}]}}[/PageConfigJson]</head>");
        Button button = inside.findViewById(R.id.title_pulldown_button);
        assertEquals("b", button.getText().toString());
        button.performClick();
        // The menu opens in a PopupWindow, and Robolectric keeps the latest one. Its layout holds
        // one row for each entry in "values", so 2 here.
        ViewGroup menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popupmenu_layout);
        assertEquals(2, menu.getChildCount());
    }

    @Test
    public void backWalksTheHistoryWithItsReturnPageThenCloses() throws Exception {
        InsidePageActivity inside = openInside();
        ProgressWebView web = inside.findViewById(R.id.web_view);
        // Visited in order, these make the history PAGE, b, c, d.
        String[] pages = {PAGE, AppHost.BASE + "b.html", AppHost.BASE + "c.html", AppHost.BASE + "d.html"};
        for (String page : pages) {
            visit(web, page);
        }
        // Visiting a page again, whatever its query, drops the pages after it.
        visit(web, pages[1] + "?tab=2");
        // The history is cut back to PAGE, b, and the peek gives b.html without the query.
        assertEquals(pages[1], web.webViewPeek());
        // The history is PAGE, b, c, d again.
        visit(web, pages[2]);
        visit(web, pages[3]);
        // The page config's back_url becomes the page under the top; the pages between go.
        AppHost.callNative(web, "showSource", "<head>[PageConfigJson]{\"back_url\":\"b.html\"}[/PageConfigJson]</head>");
        // With back_url b.html, c is dropped and the history is PAGE, b, d, so two back taps load
        // b and then PAGE.
        String[] back = {pages[1], PAGE};
        for (String page : back) {
            inside.findViewById(R.id.back_img).performClick();
            assertEquals(page, shadowOf(web).getLastLoadedUrl());
        }
        assertFalse(inside.isFinishing());
        // Only one page is left, so back ends the screen with RESULT_CANCELED rather than loading
        // anything.
        inside.findViewById(R.id.back_img).performClick();
        assertTrue(inside.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(inside).getResultCode());
    }
}
