/*
 * Checks the splash screen and the downloads a launch starts: the countdown, the routing to guide,
 * login or main page, the ad fetched from adv.json and opened in the app or the browser, and the
 * merge of the served config with its resources. Each test prepares preferences and served files
 * through AppHost, launches, and then polls with runUntil for the downloads, which finish
 * asynchronously. It then checks saved files, preferences and AppHost.updatedConfig(). Where a
 * download fails, the tests expect the older version's values to stay.
 */
package com.melmefen.www.splash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melmefen.www.AppHost;
import com.melmefen.www.R;
import com.melmefen.www.mainpage.MainPageActivity;
import com.melmefen.www.myaccount.LoginActivity;
import com.melmefen.www.utils.CommonUtils;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() throws InterruptedException {
        host.stop();
    }

    /**
     * The width tells the images apart: 72 for the bundled splash, 64 for the downloaded ad and 60
     * for the downloaded splash.
     */
    private static int imageWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private static String nextScreenName() {
        return AppHost.nextScreen().getComponent().getShortClassName();
    }

    @Test
    public void firstLaunchShowsTheSplashCountsDownAndOpensTheGuide() throws Exception {
        // A name passed to serve fails to download, as the failure test below shows. With no
        // adv.json the bundled 72-wide image stays.
        host.serve("adv.json");
        AppHost.debugMode();
        SplashActivity splash = host.launch();
        assertEquals(72, imageWidth((ImageView) splash.findViewById(R.id.splash_image_button)));
        Button skip = splash.findViewById(R.id.skip_button);
        // The countdown reaches 4 within 3 seconds, and the splash finishes within 5 more, handing
        // over to the guide.
        assertTrue(host.runUntil(() -> skip.getText().toString().startsWith("4"), 3000));
        assertTrue(host.runUntil(() -> splash.isFinishing(), 5000));
        assertEquals(".splash.GuidePagesActivity", nextScreenName());
        // The config is still updated even though the ad failed.
        assertNotNull(AppHost.updatedConfig());
    }

    @Test
    public void theSkipButtonRoutesToLoginGuideOrMainPage() throws Exception {
        AppHost.debugMode();
        host.launch().findViewById(R.id.skip_button).performClick();
        assertEquals(".splash.GuidePagesActivity", nextScreenName());
        // With the guide marked as seen, skip leads to the main page next.
        AppHost.prefs("guide_page_shown_number", "1.0");
        // Once the finished splash is destroyed, the next one still draws the bundled image.
        host.runUntil(() -> true, 0);
        ImageView image = host.launch().findViewById(R.id.splash_image_button);
        // The new splash still draws a usable bitmap after the previous one is gone.
        assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
        host.front().findViewById(R.id.skip_button).performClick();
        assertEquals(".mainpage.MainPageActivity", nextScreenName());
        // A local config that forces the login.
        AppHost.localConfig("if_force_login", 1);
        host.launch().findViewById(R.id.skip_button).performClick();
        assertEquals(".myaccount.LoginActivity", nextScreenName());
    }

    @Test
    public void aNewAdIsDownloadedShownAndOpensItsPage() throws Exception {
        host.serve();
        AppHost.debugMode();
        SplashActivity splash = host.launch();
        ImageButton image = splash.findViewById(R.id.splash_image_button);
        Button skip = splash.findViewById(R.id.skip_button);
        // Saving the ad as adv/adv.png also stores the ad's version as splash_version "2".
        assertTrue(host.runUntil(() -> "2".equals(AppHost.prefs("splash_version")), 6000));
        assertTrue(new File(AppHost.dir("adv"), "adv.png").exists());
        assertEquals(64, imageWidth(image));
        assertEquals(View.GONE, skip.getVisibility());
        // Skip stays hidden while the ad shows and appears within 3.5 seconds.
        assertTrue(host.runUntil(() -> skip.getVisibility() == View.VISIBLE, 3500));
        image.performClick();
        AdvWebViewActivity page = host.follow();
        // open_type 0 opens the ad page inside the app.
        assertEquals(0, page.getIntent().getIntExtra("open_type", -1));
        WebView web = page.findViewById(R.id.adv_web_view);
        assertEquals(AppHost.BASE + "adv.html", shadowOf(web).getLastLoadedUrl());
        page.findViewById(R.id.back_img).performClick();
        // Back on the ad page leads on to the main page.
        assertEquals(".mainpage.MainPageActivity", nextScreenName());
    }

    @Test
    public void theSameAdIsShownWithoutDownloadingItAgain() throws Exception {
        host.serve();
        AppHost.debugMode();
        AppHost.prefs("splash_version", "2");
        File adv = new File(AppHost.dir("adv"), "adv.png");
        Files.copy(new File(host.content, "adv.png").toPath(), adv.toPath());
        // A known modification time of 1000 shows below whether the file was written again.
        assertTrue(adv.setLastModified(1000));
        ImageButton image = host.launch().findViewById(R.id.splash_image_button);
        assertTrue(host.runUntil(() -> imageWidth(image) == 64, 6000));
        // The version already matches, so the file is shown with its time unchanged, which means
        // it was not downloaded again.
        assertEquals(1000, adv.lastModified());
    }

    @Test
    public void anAdOpenedInTheBrowserLeadsToTheMainPageOnReturn() throws Exception {
        host.serve();
        // Serves an ad with id 3 and open_type 1 in place of the usual adv.json.
        Files.write(new File(host.content, "adv.json").toPath(),
                ("{\"id\": 3, \"pic\": \"" + AppHost.BASE + "adv.png\", \"url\": \"" + AppHost.BASE
                        + "adv.html\", \"open_type\": 1}").getBytes());
        AppHost.debugMode();
        SplashActivity splash = host.launch();
        assertTrue(host.runUntil(() -> "3".equals(AppHost.prefs("splash_version")), 6000));
        splash.findViewById(R.id.splash_image_button).performClick();
        AdvWebViewActivity page = host.follow();
        WebView web = page.findViewById(R.id.adv_web_view);
        // The ad page handles an outside link itself, returns true and sends an intent whose data
        // is that URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://shop.example/"));
        assertEquals("http://shop.example/", AppHost.nextScreen().getDataString());
        host.background(page);
        host.foreground(page);
        // Coming back from the browser opens the main page and finishes the ad page.
        assertEquals(".mainpage.MainPageActivity", nextScreenName());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aLaunchMergesTheLatestConfigAndDownloadsItsResources() throws Exception {
        host.serve();
        AppHost.debugMode();
        host.launch();
        assertTrue(host.runUntil(() -> AppHost.updatedConfig() != null, 10000));
        JSONObject config = AppHost.updatedConfig();
        assertEquals("#3E7BF6", config.getJSONObject("options").getString("title_back_color"));
        assertEquals(2, config.getJSONObject("options").getInt("tabs_ver"));
        assertEquals("login.html", config.getJSONObject("interfaces").getString("login"));
        assertEquals(0, config.getJSONArray("tabs").getJSONObject(1).getInt("if_show_title"));
        File resource = AppHost.dir("resource");
        for (String name : new String[] {"splash.png", "android.json", "carousel.json", "carousel_0.png", "carousel_1.png"}) {
            assertTrue(name, new File(resource, name).exists());
        }
        // The tab folder holds eight icon files, one of them 3_active.png.
        assertEquals(8, AppHost.dir("tab").list().length);
        assertTrue(new File(AppHost.dir("tab"), "3_active.png").exists());
        // The next launch shows the new splash, and the main page the new tab icons.
        host.stop();
        AppHost.prefs("guide_page_shown_number", "1.0");
        SplashActivity splash = host.launch();
        // The next launch shows the downloaded splash, 60 wide, not the bundled 72.
        assertEquals(60, imageWidth((ImageView) splash.findViewById(R.id.splash_image_button)));
        splash.findViewById(R.id.skip_button).performClick();
        MainPageActivity main = host.follow();
        ViewGroup tabs = main.findViewById(R.id.main_tab_widget);
        assertEquals(24, imageWidth((ImageView) tabs.getChildAt(1).findViewById(R.id.item_image)));
    }

    @Test
    public void whatFailsToDownloadKeepsItsOldVersion() throws Exception {
        host.serve("res/splash.png", "res/tab2_active.png", "res/carousel_1.png");
        // The latest config lacks one option and the interfaces: the bundled defaults stand in.
        // It adds a resource that can't be had.
        File latest = new File(host.content, "config.json");
        JSONObject served = CommonUtils.getLocalJsonFile(latest);
        // Removes one option, empties the interfaces and adds a logo resource whose logo.png is
        // never served.
        served.getJSONObject("options").remove("tabs_line_color");
        served.put("interfaces", new JSONObject());
        served.getJSONObject("resources").put("logo", new JSONObject("{\"ver\": 1, \"url\": \"logo.png\"}"));
        CommonUtils.SaveJsonObjectToFile(served, host.content, "config.json");
        AppHost.debugMode();
        host.launch();
        assertTrue(host.runUntil(() -> AppHost.updatedConfig() != null, 10000));
        JSONObject config = AppHost.updatedConfig();
        // The missing option and interface are filled from the bundled defaults, here "#DDDDDD"
        // and "login.html".
        assertEquals("#DDDDDD", config.getJSONObject("options").getString("tabs_line_color"));
        assertEquals("login.html", config.getJSONObject("interfaces").getString("login"));
        // The splash and carousel files failed, so they stay at version 1, while android, which
        // downloaded, reaches 2.
        assertEquals(1, config.getJSONObject("resources").getJSONObject("splash").getInt("ver"));
        assertEquals(2, config.getJSONObject("resources").getJSONObject("android").getInt("ver"));
        assertEquals(1, config.getJSONObject("resources").getJSONObject("carousel").getInt("ver"));
        // The logo failed and had no older version, so it is left out of the saved config.
        assertFalse(config.getJSONObject("resources").has("logo"));
        // tab2_active.png failed, so the tabs keep version 1 and their old titles, and no new tab
        // icon is written.
        assertEquals(1, config.getJSONObject("options").getInt("tabs_ver"));
        assertEquals("产品", config.getJSONArray("tabs").getJSONObject(1).getString("title"));
        assertFalse(new File(AppHost.dir("tab"), "0.png").exists());
    }

    @Test
    public void anUnreadableCarouselListKeepsTheOldCarouselAndTheRestIsSaved() throws Exception {
        host.serve();
        // An unparseable carousel list keeps the carousel at version 1, while the splash still
        // updates to 2.
        Files.write(new File(host.content, "res/carousel.json").toPath(), "not json".getBytes());
        AppHost.debugMode();
        host.launch();
        assertTrue(host.runUntil(() -> AppHost.updatedConfig() != null, 10000));
        JSONObject resources = AppHost.updatedConfig().getJSONObject("resources");
        assertEquals(1, resources.getJSONObject("carousel").getInt("ver"));
        assertEquals(2, resources.getJSONObject("splash").getInt("ver"));
    }
}
