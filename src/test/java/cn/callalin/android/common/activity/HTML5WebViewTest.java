package cn.callalin.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.callalin.android.common.R;
import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.activity.utils.CallalinProtocolUtils;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;
import testsupport.Phone;

@RunWith(RobolectricTestRunner.class)
public class HTML5WebViewTest {

    private static final String PAGE = "http://tuijian.example/wanchebibei/";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Several tests below write files on the phone, so external storage is reported as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Starts the screen through ActivityUtils and builds it from the intent actually sent, so the
     * extras those helpers set are what gets tested.
     */
    private HTML5WebView open(boolean mainPage) {
        if (mainPage) {
            ActivityUtils.startHTML5WebViewWithMainPage(app, PAGE, "司机必备", null);
        } else {
            ActivityUtils.startHTML5WebViewWithDetailPage(app, PAGE, null);
        }
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HTML5WebView.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HTML5WebView.class, intent).setup().get();
    }

    private static WebView page(HTML5WebView screen) {
        return (WebView) screen.findViewById(R.id.web_view_bottom);
    }

    /**
     * A handled link must be consumed (true); idling then runs whatever the handler posted to the
     * main looper.
     */
    private static void link(HTML5WebView screen, String url) {
        WebView web = page(screen);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainAndDetailPagesOpenFromTheirIntents() {
        HTML5WebView main = open(true);
        assertEquals("司机必备", ((TextView) main.findViewById(R.id.top_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.panel_top).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.html_tool_bar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.html_refresh_btn).getVisibility());
        WebView web = page(main);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The base URL is loaded with an #_appinfo= fragment appended.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(PAGE + "#_appinfo="));
        // On the main page a page title never replaces the title given in the intent.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "汽车保养大全");
        assertEquals("司机必备", ((TextView) main.findViewById(R.id.top_title)).getText().toString());
        // The main page's refresh loads the URL again, fragment included, instead of calling
        // reload().
        main.findViewById(R.id.html_refresh_btn).performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(PAGE + "#_appinfo="));

        HTML5WebView detail = open(false);
        assertEquals(View.GONE, detail.findViewById(R.id.panel_top).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.html_tool_bar).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.html_refresh_btn).getVisibility());
        WebView detailWeb = page(detail);
        // On a detail page, the title the page reports does replace the top title.
        shadowOf(detailWeb).getWebChromeClient().onReceivedTitle(detailWeb, "保养");
        assertEquals("保养", ((TextView) detail.findViewById(R.id.top_title)).getText().toString());
        detail.findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, shadowOf(detailWeb).getReloadInvocations());
    }

    @Test
    public void pageLinksReachTheirResults() {
        HTML5WebView screen = open(false);

        link(screen, "callalin://x/toast?message=" + MiscUtils.safeURLEncode("已保存", "UTF-8"));
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());

        link(screen, "callalin://approot.storage/set?key=car&value=" + MiscUtils.safeURLEncode("京A12345", "UTF-8"));
        assertEquals("京A12345", CallalinProtocolUtils.getStorageValue("car"));

        // Network mode is stored in html5_share under the page URL itself. It reads true until
        // cachefirst writes false.
        assertTrue(MiscUtils.getSharepreferenceValue("html5_share", PAGE, true));
        link(screen, "callalin://x/networkmode?mode=cachefirst");
        assertFalse(MiscUtils.getSharepreferenceValue("html5_share", PAGE, true));
        // After changemode, networkfirst sets the plain key back to true, while the offline: key
        // for the same page reads false.
        link(screen, "callalin://x/changemode?mode=online");
        link(screen, "callalin://x/networkmode?mode=networkfirst");
        assertTrue(MiscUtils.getSharepreferenceValue("html5_share", PAGE, true));
        assertFalse(MiscUtils.getSharepreferenceValue("html5_share", "offline:" + PAGE, true));

        link(screen, "callalin://x/show?toolbar=true");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.html_tool_bar).getVisibility());

        // Links outside the callalin scheme are handed on as ACTION_VIEW intents with the URL
        // unchanged.
        link(screen, "market://details?id=com.example.app");
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.app", market.getDataString());

        link(screen, "callalin://x/open?target=_blank&title=t&offline=subject_3/qibu.htm&url=" + MiscUtils.safeURLEncode("http://applet.example/a.html", "UTF-8"));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(HTML5WebView.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://applet.example/a.html", opened.getStringExtra(HTML5WebView.INTENT_BASE_URL));
        assertEquals("file:///android_asset/data/subject_3/qibu.htm", opened.getStringExtra(HTML5WebView.INTENT_DEFAULT_URL));
        assertFalse(screen.isFinishing());

        link(screen, "callalin://x/close");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void destroyReleasesThePages() {
        // Built directly with only a base URL, bypassing the ActivityUtils helpers.
        Intent intent = new Intent(app, HTML5WebView.class);
        intent.putExtra(HTML5WebView.INTENT_BASE_URL, PAGE);
        ActivityController<HTML5WebView> controller = Robolectric.buildActivity(HTML5WebView.class, intent).setup();
        WebView web = page(controller.get());
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void pageCommandsOpenTheOfflinePageAndListTheNumbersThatHaveOne() {
        HTML5WebView screen = open(false);
        // Commands also arrive through a prompt named execute, not only as links.
        Phone.prompt(page(screen), "execute", "callalin://x/open?target=_blank&offline=subject_3/qibu.htm&url=" + MiscUtils.safeURLEncode("http://applet.example/a.html", "UTF-8"));
        assertEquals("file:///android_asset/data/subject_3/qibu.htm", shadowOf(screen).getNextStartedActivity().getStringExtra(HTML5WebView.INTENT_DEFAULT_URL));

        // Two labels with one phone give two rows. With two phones, as below, there are three.
        Phone.prompt(page(screen), "execute", "callalin://x/callphone?title=t&event=e&label=a&label=b&phone=4006123456");
        assertEquals(2, ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.call_phone_main)).getChildCount());
    }

    @Test
    public void alertAndDialogRunTheirCallbackOnOk() {
        HTML5WebView screen = open(false);

        // OK on an alert loads its callback URL into the page.
        Phone.prompt(page(screen), "execute", "callalin://x/alert?title=t&message=m&callback=" + MiscUtils.safeURLEncode("javascript:alerted()", "UTF-8"));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("javascript:alerted()", shadowOf(page(screen)).getLastLoadedUrl());

        // OK on a dialog runs its action command, then loads the callback URL.
        Phone.prompt(page(screen), "execute", "callalin://x/dialog?title=t&message=m&callback=" + MiscUtils.safeURLEncode("javascript:answered()", "UTF-8")
                + "&action=" + MiscUtils.safeURLEncode("callalin://x/toast?message=ok", "UTF-8"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new dialog is shown; the earlier alert is not reused.
        assertTrue(dialog != alert && dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ok", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:answered()", shadowOf(page(screen)).getLastLoadedUrl());
    }

    @Test
    public void aDialogsCancelRunsItsCommand() {
        HTML5WebView screen = open(false);
        // The cancel button runs the command given as cancel.
        Phone.prompt(page(screen), "execute", "callalin://x/dialog?title=t&message=m&cancel="
                + MiscUtils.safeURLEncode("callalin://x/toast?message=no", "UTF-8"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("no", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callsAreStartedFromTheNumberDialogAndLinksAndReported() throws Exception {
        HTML5WebView screen = open(false);
        link(screen, "callalin://x/callphone?title=t&event=daijia&label=" + MiscUtils.safeURLEncode("代驾", "UTF-8")
                + "&phone=4006-123-456&label=" + MiscUtils.safeURLEncode("救援", "UTF-8") + "&phone=4008-110-120");
        Dialog numbers = ShadowDialog.getLatestDialog();
        ViewGroup list = (ViewGroup) numbers.findViewById(R.id.call_phone_main);
        assertEquals(3, list.getChildCount());
        assertEquals("救援", ((TextView) list.getChildAt(1).findViewById(R.id.daijia_dialog_driver)).getText().toString());
        // Picking a row closes the dialog and dials with the dashes removed: 4006-123-456 becomes
        // tel:4006123456.
        list.getChildAt(0).performClick();
        assertFalse(numbers.isShowing());
        assertEquals("tel:4006123456", shadowOf(app).getNextStartedActivity().getData().toString());
        // Each call writes a record holding its event; a dialphone record holds its phone.
        waitForRecord("event=daijia");

        link(screen, "callalin://x/dialphone?phone=13800138000&event=ad");
        assertEquals("tel:13800138000", shadowOf(app).getNextStartedActivity().getData().toString());
        waitForRecord("phone=13800138000");

        WebView web = page(screen);
        // A bare tel: link from the page dials as well; its return value is not checked here.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:13900139000");
        assertEquals("tel:13900139000", shadowOf(app).getNextStartedActivity().getData().toString());

        // Reports are sent in the background; waiting for the second one means both have been
        // received.
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return StandIn.received("callphone").contains("\"phone\":\"13800138000\"");
            }
        });
        String reports = StandIn.received("callphone");
        assertTrue(reports, reports.contains("\"phone\":\"4006123456\""));
        assertTrue(reports, reports.contains("\"phone\":\"13800138000\""));
        assertTrue(reports, reports.contains("\"elapsed\":\"0\""));
    }

    /**
     * Polls the phone's failedRecords.txt until it holds the given text.
     */
    private static void waitForRecord(final String part) throws Exception {
        final File records = DataUtils.createIfNotExistsOnPhone("failedRecords.txt");
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DataUtils.readFile(records).contains(part);
            }
        });
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareTakesAScreenshotForTheShareScreen() throws Exception {
        final Intent[] asked = new Intent[1];
        // Registered before the command, since the share broadcast arrives later.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                asked[0] = intent;
            }
        }, new IntentFilter(HTML5WebView.ACTION_GOTO_SHARE));
        HTML5WebView screen = open(false);

        Phone.prompt(page(screen), "execute", "callalin://x/share?website=weixin-friend&message=" + MiscUtils.safeURLEncode("科目三通关", "UTF-8"));
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return asked[0] != null;
            }
        });
        assertNotNull(asked[0]);
        assertEquals("科目三通关", asked[0].getStringExtra("share_protocol_message"));
        // website=weixin-friend is mapped to SHARE_NAME_WEIXIN.
        assertEquals(CallalinProtocolUtils.SHARE_NAME_WEIXIN, asked[0].getStringExtra("share_protocol_type"));
        File shot = new File(asked[0].getStringExtra(HTML5WebView.INTENT_PHOTO_PATH));
        assertTrue(shot.getPath(), shot.length() > 0);
    }

    @Test
    public void aLoadErrorShowsTheErrorPage() {
        HTML5WebView screen = open(false);
        WebView web = page(screen);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; any such error swaps in the bundled error page.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals("file:///android_asset/activity/new_error_page/error.htm", shadowOf(web).getLastLoadedUrl());
        assertNotNull(DataUtils.readAssetFileContent("activity/new_error_page/error.htm"));
    }
}
