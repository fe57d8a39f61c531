package com.zenranix.jiakao.android.kemu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenranix.jiakao.android.kemu3.data.MyApplication;
import com.zenranix.jiakao.android.kemu3.data.Setting;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import standin.StandIn;
import testsupport.Phone;

/** The app from its start: the splash, the main screen, its list, tabs and messages. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Drops the data tests set through StandIn, so the next test does not inherit a
        // configuration without tabs or a pending notice.
        StandIn.removeData("notices/check.json");
        StandIn.removeData("config.json");
    }

    /** The splash, as the launcher starts it, up to the screen it opens. */
    private MainActivity launch(Intent intent) {
        Login splash = Robolectric.buildActivity(Login.class, intent).setup().get();
        // Six seconds of looper time must cover the splash's delay; after that the splash must
        // have finished and started MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Built from the intent the splash started, so its action and extras reach the main
        // screen, as the simple-style test needs.
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Tab titles in header order, each followed by a comma, e.g. "科目三,考场路线,灯光模拟,车主优惠," for four
     * tabs.
     */
    private static String titles(MainActivity main) {
        StringBuilder titles = new StringBuilder();
        LinearLayout header = (LinearLayout) main.findViewById(R.id.main_header_panel);
        for (int i = 0; i < header.getChildCount(); i++) {
            titles.append(((TextView) header.getChildAt(i).findViewById(R.id.main_title_text)).getText()).append(',');
        }
        return titles.toString();
    }

    private static ViewPager pager(MainActivity main) {
        // The pager is the first child of main_panel.
        return (ViewPager) ((ViewGroup) main.findViewById(R.id.main_panel)).getChildAt(0);
    }

    @Test
    public void theSplashOpensTheMainScreenWhoseTabsComeFromTheConfiguration() throws Exception {
        // Waits for the fetched configuration to hold the tab list; launching earlier would show
        // the default tabs.
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Setting.getInstance().getConfiguration().contains("appmain_slideview_list");
            }
        });
        MainActivity main = launch();
        assertEquals("科目三,考场路线,灯光模拟,车主优惠,", titles(main));

        ((ViewGroup) main.findViewById(R.id.main_header_panel)).getChildAt(2).performClick();
        // Clicking the third header tab selects page 2 and shows that tab's underline.
        assertEquals(2, pager(main).getCurrentItem());
        View tab = ((ViewGroup) main.findViewById(R.id.main_header_panel)).getChildAt(2);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.main_title_line).getVisibility());
        WebView page = (WebView) ((ViewGroup) pager(main).getChildAt(2)).findViewById(R.id.main_web_view);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://applet.example/product/dengguang/index.html#_appinfo="));
        // A market: link in the page is handed to another app as ACTION_VIEW instead of being
        // loaded.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=com.example.app");
        assertEquals("market://details?id=com.example.app", viewed(main));

        // The configuration without the tab list is fetched again, and the test waits until the
        // settings no longer hold it before launching.
        JSONObject noTabs = new JSONObject(StandIn.data("config.json"));
        noTabs.remove("appmain_slideview_list");
        StandIn.setData("config.json", noTabs.toString());
        MyApplication.getInstance().getConfiguration();
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Setting.getInstance().getConfiguration().contains("appmain_slideview_list");
            }
        });
        MainActivity plain = launch();
        // Without the list, the header falls back to the built-in tabs.
        assertEquals("科目三,有奖试驾,精品推荐,车主优惠,", titles(plain));
        ((ViewGroup) plain.findViewById(R.id.main_header_panel)).getChildAt(1).performClick();
        WebView trial = (WebView) ((ViewGroup) pager(plain).getChildAt(1)).findViewById(R.id.main_web_view);
        assertTrue(shadowOf(trial).getLastLoadedUrl().startsWith("https://applet.mobile-maker.example/product/shijia."));
    }

    /** The data of the view that a link of another scheme opened. */
    private static String viewed(Activity screen) {
        // Started activities are taken in order, so this is the one the last link opened.
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return view.getDataString();
    }

    @Test
    public void aStudyEntryOpensItsPageAndItsClipPlays() throws Exception {
        MainActivity main = launch();
        ListView list = (ListView) main.findViewById(R.id.list_view);
        // Six study entries. Position 4 is 靠边停车, one of the entries with a clip.
        assertEquals(6, list.getAdapter().getCount());
        list.performItemClick(null, 4, 4);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("靠边停车", open.getStringExtra("title_"));

        WebActivity study = Robolectric.buildActivity(WebActivity.class, open).setup().get();
        WebView page = (WebView) study.findViewById(R.id.main_web_view);
        assertEquals("file:///android_asset/data/subject_3/kaobian.htm", shadowOf(page).getLastLoadedUrl());
        assertEquals("靠边停车", ((TextView) study.findViewById(R.id.top_title)).getText().toString());
        WebView advert = (WebView) study.findViewById(R.id.ad_web_view);
        assertTrue(shadowOf(advert).getLastLoadedUrl().startsWith("https://static.kakamobi.com/asserts/javascript/advert-sdk/v1/#adid=24"));
        shadowOf(advert).getWebViewClient().shouldOverrideUrlLoading(advert, "market://details?id=com.example.ad");
        assertEquals("market://details?id=com.example.ad", viewed(study));
        study.findViewById(R.id.video_view).performClick();
        Intent play = shadowOf(study).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
        int clip = app.getResources().getIdentifier("kaobian_video", "raw", app.getPackageName());
        assertEquals("android.resource://" + app.getPackageName() + "/" + clip, play.getStringExtra("path_uri"));

        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        VideoView view = (VideoView) video.findViewById(R.id.video);
        assertEquals(play.getStringExtra("path_uri"), shadowOf(view).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
        // The end of playback closes the player.
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());

        // Entry 1 has no clip, so its page hides the clip button.
        list.performItemClick(null, 1, 1);
        WebActivity other = Robolectric.buildActivity(WebActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.video_view).getVisibility());
    }

    @Test
    public void backGoesToTheListThenWarnsThenLeavesAndTheHeaderButtonOpensMore() {
        MainActivity main = launch();
        pager(main).setCurrentItem(1);
        // On any page but the first, back returns to page 0 and is consumed.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, pager(main).getCurrentItem());
        // The first back on page 0 only warns; the screen stays open.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.main_header_btn_panel).performClick();
        assertEquals(More.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A back after the warning leaves, even with the More screen started between the two.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNotificationMessageMarksTheHeaderAndOpensTheMessageCentre() throws Exception {
        // One notice to show, with empty cache and delete lists; the check runs in the background,
        // hence the wait for the posted notification.
        StandIn.setData("notices/check.json", new JSONObject().put("showId", "notice-1")
                .put("cacheList", new JSONArray()).put("deleteList", new JSONArray()).toString());
        MainActivity main = launch();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(notifications).getAllNotifications().isEmpty();
            }
        });
        assertTrue(Setting.getInstance().isShowTips());
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        // The notification opens the message centre with the id of the notice to show.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("notice-1", open.getStringExtra("show_message_id"));

        MessageActivity centre = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        // Opening the message centre clears the header mark.
        assertFalse(Setting.getInstance().isShowTips());
        WebView box = (WebView) centre.findViewById(cn.callalin.android.common.R.id.web_view_bottom);
        assertTrue(shadowOf(box).getLastLoadedUrl().startsWith("http://applet.example/product/msgbox.example/system.html#_appinfo="));
        // When the list page has loaded, the centre loads the content page for the shown id.
        shadowOf(box).getWebViewClient().onPageFinished(box, shadowOf(box).getLastLoadedUrl());
        assertEquals("http://applet.example/product/msgbox.example/system-content.html#notice-1", shadowOf(box).getLastLoadedUrl());
        shadowOf(box).getWebViewClient().shouldOverrideUrlLoading(box, "market://details?id=com.example.notice");
        assertEquals("market://details?id=com.example.notice", viewed(centre));
        assertFalse(main.isFinishing());
    }

    @Test
    public void theSimpleStyleActionOpensTheSimpleMainScreen() {
        // The simple-style action skips the header and tabs: one page, with its own title bar.
        MainActivity simple = launch(new Intent(MainActivity.ACTION_SIMPLE_STYLE));
        assertEquals(View.GONE, simple.findViewById(R.id.real_main_header).getVisibility());
        assertEquals(1, pager(simple).getAdapter().getCount());
        View page = pager(simple).getChildAt(0);
        assertEquals("科目三(大路考)", ((TextView) page.findViewById(R.id.top_title)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.main_page_header).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.image).getVisibility());
        // Back on that page closes the screen without opening the main screen.
        page.findViewById(R.id.top_back).performClick();
        assertTrue(simple.isFinishing());
        assertNull(shadowOf(simple).getNextStartedActivity());
    }
}
