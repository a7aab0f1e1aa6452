/*
 * Checks that the web login screen reports where the user ended up. In each round the main page
 * intercepts the login URL, the requested LoginWebActivity is started, and either a target or tab
 * page start or a back press with no history ends it. The result is then delivered to the main
 * page, which should load the returned URL or, after a cancel, the page it was on.
 */
package com.melmefen.www.myaccount;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.melmefen.www.AppHost;
import com.melmefen.www.R;
import com.melmefen.www.View.ProgressWebView;
import com.melmefen.www.mainpage.MainPageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginWebActivityTest {

    private static final String LOGIN = AppHost.BASE + "login.html";
    private static final String TARGET = AppHost.BASE + "mine.html?from=login";
    private final AppHost host = new AppHost();

    @After
    public void tearDown() throws InterruptedException {
        host.stop();
    }

    @Test
    public void finishesWithTheTargetOrTabAndTheCallerLoadsItOrItsHistory() throws Exception {
        host.serve();
        MainPageActivity main = host.mainPage();
        ProgressWebView main_web = main.findViewById(R.id.web_view);
        WebViewClient main_client = shadowOf(main_web).getWebViewClient();
        // The main page has finished TARGET, so every login request carries TARGET after the "；".
        main_client.onPageStarted(main_web, TARGET, null);
        main_client.onPageFinished(main_web, TARGET);
        // Reaching the target, a tab, or going back with no history.
        String[] reached = {TARGET, AppHost.BASE + "news.html", null};
        for (String url : reached) {
            main_client.shouldOverrideUrlLoading(main_web, LOGIN);
            Intent request = AppHost.nextScreen();
            assertEquals(LOGIN + "；" + TARGET, request.getStringExtra("URL"));
            LoginWebActivity login = host.start(request);
            assertEquals(Color.parseColor("#3E7BF6"),
                    ((ColorDrawable) login.findViewById(R.id.login_title_layout).getBackground()).getColor());
            ProgressWebView web = login.findViewById(R.id.login_web_view);
            // The login web view loads only the part before the separator.
            assertEquals(LOGIN, shadowOf(web).getLastLoadedUrl());
            WebViewClient client = shadowOf(web).getWebViewClient();
            client.onPageStarted(web, LOGIN, null);
            assertFalse(login.isFinishing());
            if (url != null) {
                // TARGET is the page to return to, and news.html is a tab; starting either one
                // ends the screen with RESULT_OK and the URL under "RETURN_URL".
                client.onPageStarted(web, url, null);
                assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
                assertEquals(url, shadowOf(login).getResultIntent().getStringExtra("RETURN_URL"));
            } else {
                assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
                assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
            }
            assertTrue(login.isFinishing());
            // Blanking the main page first makes sure the URL checked below was loaded by
            // receiveResult.
            main_web.loadUrl("about:blank");
            shadowOf(main).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            // On a cancel the main page reloads TARGET, the page it was on when the login began.
            assertEquals(url == null ? TARGET : url, shadowOf(main_web).getLastLoadedUrl());
            host.runUntil(() -> true, 0);
        }
    }
}
