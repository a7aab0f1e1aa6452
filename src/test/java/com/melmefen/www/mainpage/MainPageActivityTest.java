/*
 * Checks the main page: the tab bar built from the served config, tab switching and recreation,
 * the two-press exit, the splash after a long absence, and the debug dialog opened by a tap
 * pattern on the tabs. Each test reaches the main page through the shared AppHost. tab() and url()
 * read a tab bar child and the URL that the fragment in the centre layout last loaded.
 */
package com.melmefen.www.mainpage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmefen.www.AppHost;
import com.melmefen.www.R;
import com.melmefen.www.View.MyDebugModeDialog;
import com.melmefen.www.View.MyDialog;
import com.melmefen.www.View.MyTabWidget;
import com.melmefen.www.utils.ClockService;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPageActivityTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() throws InterruptedException {
        // JUnit runs this after each test, even a failed one, so the host never outlives its test.
        host.stop();
    }

    /**
     * Tabs are children of the tab widget in config order, so index 0 is the first tab.
     */
    private static View tab(MainPageActivity main, int index) {
        return ((ViewGroup) main.findViewById(R.id.main_tab_widget)).getChildAt(index);
    }

    private static String url(MainPageActivity main) {
        // The fragment is looked up on each call because a tab switch or a recreation can replace
        // it, and the URL must come from the fragment that is shown now.
        WebViewFragment fragment = (WebViewFragment) main.getSupportFragmentManager().findFragmentById(R.id.center_layout);
        return shadowOf(fragment.web_view_).getLastLoadedUrl();
    }

    @Test
    public void showsTheTabsOfTheConfigAndTheirPages() throws Exception {
        host.serve();
        MainPageActivity main = host.mainPage();
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.main_tab_widget)).getChildCount());
        TextView first = tab(main, 0).findViewById(R.id.item_text);
        assertEquals("首页", first.getText().toString());
        // The selected tab's text uses the config colour, and the others use #777777.
        assertEquals(Color.parseColor("#3E7BF6"), first.getCurrentTextColor());
        assertEquals(Color.parseColor("#777777"), ((TextView) tab(main, 1).findViewById(R.id.item_text)).getCurrentTextColor());
        ImageView icon = tab(main, 0).findViewById(R.id.item_image);
        assertEquals(24, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        View title_bar = main.findViewById(R.id.title_bar);
        assertEquals(View.VISIBLE, title_bar.getVisibility());
        assertEquals(Color.parseColor("#3E7BF6"), ((ColorDrawable) title_bar.getBackground()).getColor());
        assertEquals(AppHost.BASE + "index.html", url(main));
        // The served config names version 2: the update dialog shows at start.
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof MyDialog && update.isShowing());
        assertEquals("发现新版本,是否升级?", ((TextView) update.findViewById(R.id.dialog_title)).getText().toString());

        tab(main, 1).performClick();
        // Fragment transactions commit asynchronously, so the main looper is idled before the tab
        // index and URL are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.getTabIndex());
        assertEquals(AppHost.BASE + "product.html", url(main));
        assertEquals("理财", ((TextView) main.findViewById(R.id.title_tv)).getText().toString());
        // The second tab's config has if_show_title 0, so the title bar hides even though its text
        // is set to that tab's title.
        assertEquals(View.GONE, title_bar.getVisibility());

        // Recreated (a rotation) on that tab, the page shows it again and its pull-down works.
        MainPageActivity again = (MainPageActivity) host.recreate(main);
        // The recreated activity restores tab index 1 and loads product.html again, instead of
        // falling back to the first tab.
        assertEquals(1, again.getTabIndex());
        assertEquals(AppHost.BASE + "product.html", url(again));
        // No assertion follows; the test only requires that this click does not throw on the
        // recreated page.
        again.findViewById(R.id.title_pulldown_button).performClick();

        // A tab bar built in code with a wrap-content height holds the tabs and their height.
        MyTabWidget built = new MyTabWidget(main);
        // An exact width of 480 and an UNSPECIFIED height act like wrap-content. The widget makes
        // its four tabs itself, with no layout inflating it.
        built.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(4, built.getChildCount());
        assertTrue(built.getMeasuredHeight() > 0);
    }

    @Test
    public void backOnceWarnsAndTwiceEndsTheApp() throws Exception {
        MainPageActivity main = host.mainPage();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // The first press only shows the toast, so the second press must end the app for
        // assertExits to pass.
        AppHost.assertExits(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    }

    @Test
    public void comingBackAfterTheThresholdShowsTheSplashAgain() throws Exception {
        MainPageActivity main = host.mainPage();
        // The test goes away for 5 seconds and then for 19; only 19 is over the 18-second
        // threshold, so only that round opens the splash.
        for (int seconds : new int[] {5, 19}) {
            host.background(main);
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(ClockService.class.getName(), service.getComponent().getClassName());
            // Robolectric records a started service without running it, so the test builds the
            // service and calls startCommand itself.
            Robolectric.buildService(ClockService.class, service).create().startCommand(0, 1);
            // Moves the main looper clock forward by the time spent away while the service is
            // running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            host.foreground(main);
            Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
            assertEquals(ClockService.class.getName(), stopped.getComponent().getClassName());
            // nextScreen() is null when no activity was started, and that is the 5-second case.
            Intent next = AppHost.nextScreen();
            assertEquals(seconds > 18, next != null && next.getComponent().getClassName().endsWith("SplashActivity"));
        }
    }

    @Test
    public void theDebugTapsOpenTheDebugDialogWhoseUrlsTheNextLaunchUses() throws Exception {
        // The preferences turn debug on, point both URLs at an address the host does not serve,
        // and mark the guide as seen, so skip leads straight to the main page.
        AppHost.prefs("debug_model_state", "1");
        AppHost.prefs("config_url", "http://127.0.0.1:9/none.json");
        AppHost.prefs("adv_url", "http://127.0.0.1:9/none.json");
        AppHost.prefs("guide_page_shown_number", "1.0");
        host.launch().findViewById(R.id.skip_button).performClick();
        MainPageActivity main = host.follow();
        File configure = AppHost.dir("configure");
        for (String name : new String[] {"config.json", "adv.json"}) {
            // Empty cached config and ad files, whose removal after saving is checked below.
            assertTrue(new File(configure, name).createNewFile());
        }
        for (String mode : new String[] {"0", "1"}) {
            // Three taps on the first tab, three on the second and three on the first open the
            // debug dialog each time.
            for (int index : new int[] {0, 0, 0, 1, 1, 1, 0, 0, 0}) {
                tab(main, index).performClick();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof MyDebugModeDialog && dialog.isShowing());
            EditText main_url = dialog.findViewById(R.id.debug_mode_dialog_debug_main_json_edit_text);
            EditText adv_url = dialog.findViewById(R.id.debug_mode_dialog_debug_adv_json_edit_text);
            if (mode.equals("1")) {
                // In mode 1 the debug layout is tapped before both URLs are filled, and the left
                // button then saves mode "1".
                dialog.findViewById(R.id.debug_mode_dialog_debug_layout).performClick();
            }
            // Saving with both URLs blank stores the default mode.
            main_url.setText(mode.equals("1") ? AppHost.BASE + "config.json" : "");
            adv_url.setText(mode.equals("1") ? AppHost.BASE + "adv.json" : "");
            dialog.findViewById(R.id.debug_mode_dialog_left_button).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(mode, AppHost.prefs("debug_model_state"));
        }
        // Saving the dialog removed both cached files.
        assertFalse(new File(configure, "config.json").exists());
        assertFalse(new File(configure, "adv.json").exists());
        // Mode 1 is saved last, so its URLs are the ones kept.
        assertEquals(AppHost.BASE + "config.json", AppHost.prefs("config_url"));
        assertEquals(AppHost.BASE + "adv.json", AppHost.prefs("adv_url"));
        // The next launch downloads from the saved URLs.
        host.serve();
        host.launch();
        // The launch fetches from the saved URLs, and the merged config appears within 10 seconds.
        assertTrue(host.runUntil(() -> AppHost.updatedConfig() != null, 10000));
    }
}
