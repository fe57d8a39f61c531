package com.zenranix.jiakao.android.kemu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.callalin.android.common.activity.HTML5WebView;
import cn.callalin.android.common.activity.utils.AdUtils;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android.kemu3.data.MyApplication;
import com.zenranix.jiakao.android.kemu3.data.Setting;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;
import testsupport.Phone;

/** The start-up ad on the splash and the gift box on the main screen; Robolectric loads no page. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

    @After
    public void tearDown() {
        // Each test rewrites config.json; removing it gives the next test the default data.
        StandIn.removeData("config.json");
    }

    /**
     * Flips advert_screen_enable, asks the application to fetch the configuration again, then
     * waits until Setting holds it, since the fetch does not finish at once. The match needs
     * JSONObject's compact form, with no space after the colon.
     */
    private static void ads(final boolean enabled) throws Exception {
        JSONObject config = new JSONObject(StandIn.data("config.json")).put("advert_screen_enable", enabled);
        StandIn.setData("config.json", config.toString());
        MyApplication.getInstance().getConfiguration();
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Setting.getInstance().getConfiguration().contains("\"advert_screen_enable\":" + enabled);
            }
        });
    }

    private static Login splash() {
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    /**
     * getDeclaredField looks only in the given class, not its supertypes, so the declaring class
     * is passed with the name.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The ad's page, as the splash loads it. */
    private static WebView adPage(Login splash) throws Exception {
        // Login keeps its AdUtils in callalinAd, and that holds the WebView the ad page loads
        // into.
        WebView page = (WebView) field(field(splash, Login.class, "callalinAd"), AdUtils.class, "webView");
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://applet.example/product/startup/#adid=1&_appinfo="));
        return page;
    }

    /**
     * Moving on means starting MainActivity and finishing the splash.
     */
    private static void opensMain(Activity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void theAdShowsWhenItsPageSaysAndItsTimeoutOpensMain() throws Exception {
        ads(true);
        Login splash = splash();
        WebView page = adPage(splash);
        // The toolbar view does not exist until the page asks to be shown.
        assertNull(splash.getWindow().getDecorView().findViewById(cn.callalin.android.common.R.id.html_tool_bar));
        // timeout=8000 ms: after 7 s nothing has started yet, after 9 s MainActivity has.
        Phone.prompt(page, "execute", "callalin://x/show?toolbar=false&timeout=8000");
        assertNotNull(splash.getWindow().getDecorView().findViewById(cn.callalin.android.common.R.id.html_tool_bar));
        idle(7);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(2);
        opensMain(splash);
    }

    @Test
    public void closingTheAdOpensMain() throws Exception {
        ads(true);
        Login splash = splash();
        WebView page = adPage(splash);
        Phone.prompt(page, "execute", "callalin://x/show?toolbar=true");
        Phone.prompt(page, "execute", "callalin://x/close");
        opensMain(splash);
    }

    @Test
    public void cancellingTheAdsDialogDismissesTheAd() throws Exception {
        ads(true);
        Login splash = splash();
        Phone.prompt(adPage(splash), "execute", "callalin://x/dialog?title=t&message=m&action=" + MiscUtils.safeURLEncode("http://applet.example/a.html", "UTF-8"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        opensMain(splash);
    }

    @Test
    public void aFailingAdOpensMainAtOnce() throws Exception {
        ads(true);
        Login splash = splash();
        WebView page = adPage(splash);
        // An error reported for the ad's own URL moves on without waiting.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", shadowOf(page).getLastLoadedUrl());
        opensMain(splash);
    }

    @Test
    public void backSkipsTheAd() throws Exception {
        ads(true);
        Login splash = splash();
        Phone.prompt(adPage(splash), "execute", "callalin://x/show?toolbar=false&timeout=0");
        // Back is pressed while the ad is showing and must leave it at once.
        splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        opensMain(splash);
    }

    @Test
    public void withNoAdTheFallbackOpensMain() throws Exception {
        ads(true);
        Login silent = splash();
        adPage(silent);
        // An ad that never asks to be shown is dropped after between 5 and 6 s.
        idle(5);
        assertNull(shadowOf(silent).getNextStartedActivity());
        idle(1);
        opensMain(silent);

        ads(false);
        Login plain = splash();
        // With ads off, no AdUtils is made, yet the splash still opens main within 6 s.
        assertNull(field(plain, Login.class, "callalinAd"));
        idle(6);
        opensMain(plain);
    }

    @Test
    public void theGiftBoxAppearsOnTheFirstPageAndItsLinkOpensTheDetail() throws Exception {
        ads(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView box = (WebView) field(main, MainActivity.class, "giftView");
        // The box is not loaded when the screen is created, only within the next 2 s.
        assertNull(shadowOf(box).getLastLoadedUrl());
        idle(2);
        assertTrue(shadowOf(box).getLastLoadedUrl().startsWith("https://app.giftbox.example/product/box/#adid=2&_appinfo="));
        // Before the box is shown, its links are left to the WebView.
        assertFalse(shadowOf(box).getWebViewClient().shouldOverrideUrlLoading(box, "https://m.appvendor.example/gift/1.html"));

        // $context in the callback is replaced by the JSON reply, so the page gets back
        // shown({...}).
        String answer = Phone.prompt(box, "execute", "callalin://x/show?left=10&top=20&width=200&height=100&timeout=0&callback=shown($context)");
        assertEquals("shown({\"value\":\"''\"})", answer);
        FrameLayout root = (FrameLayout) main.findViewById(R.id.first_page_root_view);
        assertEquals(root, box.getParent());
        // The show bounds become FrameLayout params on first_page_root_view: width 200, top margin
        // 20.
        FrameLayout.LayoutParams bounds = (FrameLayout.LayoutParams) box.getLayoutParams();
        assertEquals(200, bounds.width);
        assertEquals(20, bounds.topMargin);
        Phone.prompt(box, "execute", "callalin://x/setbounds?left=0&top=5");
        // setbounds without a width puts the width back to WRAP_CONTENT.
        assertEquals(FrameLayout.LayoutParams.WRAP_CONTENT, ((FrameLayout.LayoutParams) box.getLayoutParams()).width);

        // Once shown, links on the gift host open HTML5WebView with the link as baseURL and the
        // title "有奖礼盒". Other hosts still load in place.
        assertTrue(shadowOf(box).getWebViewClient().shouldOverrideUrlLoading(box, "https://m.appvendor.example/gift/1.html"));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(HTML5WebView.class.getName(), detail.getComponent().getClassName());
        assertEquals("https://m.appvendor.example/gift/1.html", detail.getStringExtra("baseURL"));
        assertEquals("有奖礼盒", detail.getStringExtra("defaultTitle"));
        assertFalse(shadowOf(box).getWebViewClient().shouldOverrideUrlLoading(box, "http://elsewhere.example/"));
    }
}
