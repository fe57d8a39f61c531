package cn.callalin.weibo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.callalin.weibo.WeiboDialog;
import cn.callalin.weibo.WeiboException;
import cn.callalin.weibo.client.WeiboClientFactory.WeiboType;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandIn;
import testsupport.Phone;

@RunWith(RobolectricTestRunner.class)
public class WeiboClientsTest {

    private Activity activity;
    private String loginPage;
    private final List<String> heard = new ArrayList<String>();
    private final WeiboClientListener listener = new WeiboClientListener() {
        @Override
        public void onAuthComplete(WeiboClient client, Bundle values) {
            heard.add("auth");
        }

        @Override
        public void onError(WeiboException e) {
            heard.add("error");
        }

        @Override
        public void onShareComplete() {
            heard.add("shared");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static settings shared by every client of a type. They are set before each test so the
        // login pages built from them are known, as the QZone client_id check needs.
        SinaWeiboClient.appKey = "kemu3";
        SinaWeiboClient.redirectURL = "http://m.exam-guide.example/sina/callback";
        QQWeiboClient.appKey = "tencent-app";
        QZoneClient.appId = "qzone-app";
    }

    /**
     * Counts every matching event heard so far, so later steps pass a higher count: the second
     * share waits for two "shared".
     */
    private Callable<Boolean> heardTimes(final String event, final int times) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int n = 0;
                for (String e : heard) {
                    n += e.equals(event) ? 1 : 0;
                }
                return n >= times;
            }
        };
    }

    /**
     * Depth-first through the dialog's views; the first WebView found wins, and null if there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** What the login page sends the browser on to. */
    static String redirectOf(String page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        // The login page must answer with a redirect. Its target is returned unread, for the
        // client to handle as the browser would.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** Authorizes, shares text and text with an image, follows, logs out and fails to share. */
    private void cycle(WeiboType type, String platform, String follow) throws Exception {
        final WeiboClient client = WeiboClientFactory.createClient(type, activity, listener);
        assertFalse(client.isAuthorized());

        client.authorize();
        // Lets the dialog that authorize() shows reach the screen before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WeiboDialog && dialog.isShowing());
        WebView page = findWebView(dialog.getWindow().getDecorView());
        loginPage = shadowOf(page).getLastLoadedUrl();
        String redirect = redirectOf(loginPage);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect));
        // The redirect carries the authorization result, so no log line may contain it.
        for (ShadowLog.LogItem logged : ShadowLog.getLogs()) {
            assertFalse(logged.msg, logged.msg.contains(redirect));
        }
        Phone.await(heardTimes("auth", 1));
        assertTrue(client.isAuthorized());
        assertFalse(client.getNickName().isEmpty());
        assertFalse(dialog.isShowing());

        client.share("科目三一次过", null);
        Phone.await(heardTimes("shared", 1));
        client.share("考场路线图", new byte[] { 1, 2, 3, 4, 5 });
        Phone.await(heardTimes("shared", 2));
        String posts = StandIn.received("platform-post");
        assertTrue(posts, posts.contains(platform + " 科目三一次过\n"));
        assertTrue(posts, posts.contains(platform + " 考场路线图 +image 5"));

        if (follow != null) {
            // Follow strings are "platform id". The text after the first space is passed on ("sina
            // 1688" gives "1688"); the whole string must show up in the follow record.
            client.follow(follow.substring(follow.indexOf(' ') + 1));
            Phone.await(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return StandIn.received("platform-follow").contains(follow);
                }
            });
        }

        client.logout();
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !client.isAuthorized() && client.getNickName().isEmpty();
            }
        });
        // Once logged out, a share must report an error and post nothing.
        client.share("没登录也想分享", null);
        Phone.await(heardTimes("error", 1));
        assertFalse(StandIn.received("platform-post").contains("没登录也想分享"));
    }

    @Test
    public void theSinaClientAuthorizesSharesFollowsAndLogsOut() throws Exception {
        cycle(WeiboType.Sina, "sina", "sina 1688");
    }

    @Test
    public void theTencentWeiboClientAuthorizesSharesFollowsAndLogsOut() throws Exception {
        cycle(WeiboType.QQ, "tencent", "tencent jiakao");
    }

    @Test
    public void theRenrenClientAuthorizesSharesAndLogsOut() throws Exception {
        cycle(WeiboType.RenRen, "renren", null);
    }

    @Test
    public void theQZoneClientAuthorizesSharesAndLogsOut() throws Exception {
        cycle(WeiboType.QZone, "qzone", null);
        // loginPage is set by the cycle above, so this check has to come after it.
        assertTrue(loginPage, loginPage.contains("client_id=qzone-app"));
    }
}
