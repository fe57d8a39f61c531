package cn.callalin.new_weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.weibo.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;
import testsupport.Phone;

@RunWith(RobolectricTestRunner.class)
public class WeiboActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the screen for Sina with the given bind flag, text and image. setup() takes it
     * through create, start and resume, so whatever it begins on showing is already under way when
     * this returns.
     */
    private WeiboActivity start(boolean bind, String content, byte[] image) {
        Intent intent = new Intent(app, WeiboActivity.class);
        intent.putExtra(WeiboActivity.INTENT_BLOG_TYPE, WeiboActivity.WEIBO_TYPE_SINA);
        intent.putExtra(WeiboActivity.INTENT_ACTION_BIND_BLOG, bind);
        intent.putExtra(WeiboActivity.INTENT_SHARE_CONTENT, content);
        intent.putExtra(WeiboActivity.INTENT_SHARE_IMAGE, image);
        return Robolectric.buildActivity(WeiboActivity.class, intent).setup().get();
    }

    /** Loads the share server's login page as the WebView would, and follows it to its end. */
    private static void logIn(final WeiboActivity screen) throws Exception {
        final WebView web = (WebView) screen.findViewById(R.id.webView);
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("http://share.example/weibo/authorize.ashx");
            }
        });
        // The request is not allowed to follow redirects, so the Location header holds the page's
        // end rather than being fetched; reading the header sends the request.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String end = page.getHeaderField("Location");
        assertTrue(end, end.startsWith("callalin://?token="));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, end));
    }

    private static Callable<Boolean> finished(final WeiboActivity screen) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        };
    }

    @Test
    public void bindingLogsInThroughTheShareServerAndKeepsTheAccountThenItSharesAnImage() throws Exception {
        // A one-element array, because the anonymous receiver can only capture final locals but
        // still has to report back.
        final boolean[] bound = new boolean[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bound[0] = true;
            }
        }, new IntentFilter(WeiboActivity.ACTION_ON_BIND));

        WeiboActivity binding = start(true, null, null);
        logIn(binding);
        Phone.await(finished(binding));
        // Broadcasts are delivered on the main looper; idling it runs the ACTION_ON_BIND receiver
        // before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bound[0]);
        // The account is kept as JSON under the Sina type. An empty default makes JSONObject
        // throw, so nothing kept fails here.
        JSONObject account = new JSONObject(MiscUtils.getSharepreferenceValue(WeiboActivity.BLOG_SHARE_NAME,
                WeiboActivity.WEIBO_TYPE_SINA, ""));
        assertEquals("kemu3-fan", account.getString(WeiboActivity.NICK_NAME));
        assertTrue(account.getString(WeiboActivity.TOKEN).startsWith("share-"));

        // bind is false and there is no login step: this share relies on the account kept above.
        // The 4 bytes come back as "image 4 bytes".
        WeiboActivity sharing = start(false, "灯光模拟满分", new byte[] { 9, 8, 7, 6 });
        Phone.await(finished(sharing));
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "分享成功！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        String shared = StandIn.received("weibo-submit");
        assertTrue(shared, shared.contains("灯光模拟满分 | res"));
        assertTrue(shared, shared.contains("image 4 bytes"));
    }

    @Test
    public void aTextShareLogsInFirstThenUploadsAndSubmits() throws Exception {
        WeiboShare.ShareWeibo(WeiboActivity.WEIBO_TYPE_SINA, "科目三路线图已更新", null);
        // ShareWeibo only asks for the activity to start, so the recorded intent is taken and
        // built here.
        WeiboActivity sharing = Robolectric.buildActivity(WeiboActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        logIn(sharing);
        Phone.await(finished(sharing));
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "分享成功！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(StandIn.received("weibo-submit").contains("科目三路线图已更新 | res"));
    }
}
