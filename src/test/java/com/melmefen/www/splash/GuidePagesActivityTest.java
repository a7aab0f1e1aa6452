/*
 * Checks the guide pager that a first launch opens after skipping the splash. It has three pages,
 * dots that follow the current page, and an enter button that appears only on the last page.
 */
package com.melmefen.www.splash;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melmefen.www.AppHost;
import com.melmefen.www.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuidePagesActivityTest {

    private final AppHost host = new AppHost();

    @After
    public void tearDown() throws InterruptedException {
        host.stop();
    }

    private static int dot(ViewGroup dots, int index) {
        // Reads which drawable resource made the dot image, so the selected and unselected marks
        // can be told apart.
        return shadowOf(((ImageView) dots.getChildAt(index)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theEnterButtonOnTheLastPageRecordsTheVersionAndOpensTheMainPage() throws Exception {
        AppHost.debugMode();
        host.launch().findViewById(R.id.skip_button).performClick();
        GuidePagesActivity guide = host.follow();
        ViewPager pager = guide.findViewById(R.id.guide_viewpager);
        ViewGroup dots = guide.findViewById(R.id.guide_layout_area);
        View enter = guide.findViewById(R.id.guide_enter_button);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, enter.getVisibility());
        // Index 2 is the last of the three pages, so the enter button shows.
        pager.setCurrentItem(2);
        assertEquals(R.mipmap.guide_hint, dot(dots, 2));
        assertEquals(R.mipmap.guide_hint_not_selected, dot(dots, 0));
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
        // Enter stores guide_page_shown_number as "1.0", the value that SplashActivityTest sets so
        // that skip leads to the main page instead of the guide.
        assertEquals("1.0", AppHost.prefs("guide_page_shown_number"));
        assertEquals(".mainpage.MainPageActivity", AppHost.nextScreen().getComponent().getShortClassName());
        assertTrue(guide.isFinishing());
    }
}
