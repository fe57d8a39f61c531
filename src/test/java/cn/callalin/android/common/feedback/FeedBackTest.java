package cn.callalin.android.common.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import cn.callalin.android.common.R;
import cn.callalin.android.common.activity.HTML5WebView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.Phone;

@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {

    private Application app;
    private Activity caller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void theFeedbackPageOpensWithItsTitleAndSpeaksTheProtocol() {
        FeedbackManager.getInstance().showJiaKaoFeedBack(caller);
        // The intent that was started is replayed into a real FeedBack, so the screen gets exactly
        // what showJiaKaoFeedBack sent.
        FeedBack screen = Robolectric.buildActivity(FeedBack.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        assertEquals("意见反馈", ((TextView) screen.findViewById(R.id.top_title)).getText().toString());
        WebView web = (WebView) screen.findViewById(R.id.web_view_bottom);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL must carry the home feedback parameters and the app info.
        assertTrue(url, url.contains("&__feedback=home&application=jiakaobaodian&category=yijianfankui"));
        assertTrue(url, url.contains("_appinfo="));

        // The page reaches native code through prompt(). An "execute" call runs at once, and here
        // it shows a toast.
        Phone.prompt(web, "execute", "callalin://x/toast?message=ok");
        assertEquals("ok", ShadowToast.getTextOfLatestToast());

        // A load error swaps in the bundled error page. The refresh button must reload the
        // original url, not the error page.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
        assertEquals("file:///android_asset/activity/new_error_page/error.htm", shadowOf(web).getLastLoadedUrl());
        screen.findViewById(R.id.html_refresh_btn).performClick();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aDetailOpensItsPageAndBackReturnsToTheGivenScreenWhenItIsTheLast() {
        // 7 is the feedback id, and it must reach the detail URL as __feedbackId=7.
        FeedbackManager.getInstance().showFeedBackDetail(caller, Activity.class.getName(), 7);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        FeedBack screen = Robolectric.buildActivity(FeedBack.class, intent).setup().get();
        // FeedBack forwards a detail request straight to HTML5WebView.
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(HTML5WebView.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra(HTML5WebView.INTENT_BASE_URL).endsWith("&__feedback=detail&__feedbackId=7"));

        // The task list is faked to hold only this screen, so back starts the class named in the
        // request and then finishes.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = 1;
        task.topActivity = new ComponentName(app, FeedBack.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Arrays.asList(task));
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
