package cn.callalin.android.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.callalin.android.common.R;
import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.config.SoftwareRecommendData;
import cn.callalin.android.common.data.CitySet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;
import testsupport.Phone;

@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills both fields before a send or before the screen is closed.
     */
    private static void fill(Activity screen, String content, String phone) {
        ((EditText) screen.findViewById(R.id.feed_back_content)).setText(content);
        ((EditText) screen.findViewById(R.id.feed_back_link)).setText(phone);
    }

    @Test
    public void feedbackIsPostedAndItsDraftKept() throws Exception {
        ActivityController<FeedBack> first = Robolectric.buildActivity(FeedBack.class).setup();
        fill(first.get(), "灯光模拟第3题答案有误", "13800138000");
        // Destroying the first screen must keep the draft; a fresh screen is refilled from it.
        first.pause().stop().destroy();

        FeedBack screen = Robolectric.buildActivity(FeedBack.class).setup().get();
        assertEquals("灯光模拟第3题答案有误", ((EditText) screen.findViewById(R.id.feed_back_content)).getText().toString());
        assertEquals("13800138000", ((EditText) screen.findViewById(R.id.feed_back_link)).getText().toString());

        // The screen finishes only after the post completes, hence the wait.
        screen.findViewById(R.id.top_ok).performClick();
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertTrue(screen.isFinishing());
        assertEquals("反馈信息发送成功！", ShadowToast.getTextOfLatestToast());
        // Earlier tests may have posted too, so only the last line received is checked.
        String[] sent = StandIn.received("feedback").split("\n");
        JSONObject feedback = new JSONObject(sent[sent.length - 1]);
        assertEquals("灯光模拟第3题答案有误", feedback.getString("content"));
        assertEquals("13800138000", feedback.getString("contact"));
        assertEquals("yijianfankui", feedback.getString("category"));
        assertEquals("jiakaokemu3", feedback.getString("application"));
    }

    @Test
    public void feedbackRefusesAnEmptyMessageAndAContactThatIsNoMobileNumber() throws Exception {
        // Snapshot taken first, so the test can show that nothing new was posted.
        String before = StandIn.received("feedback");
        FeedBack screen = Robolectric.buildActivity(FeedBack.class).setup().get();

        fill(screen, "", "13800138000");
        screen.findViewById(R.id.top_ok).performClick();
        idle();
        assertEquals("反馈内容不能为空！", ShadowToast.getTextOfLatestToast());

        // 010-1234 is not a mobile number; the contact is refused even though the content is
        // filled.
        fill(screen, "路线图看不清", "010-1234");
        screen.findViewById(R.id.top_ok).performClick();
        idle();
        assertEquals("请输入合法的手机号码！", ShadowToast.getTextOfLatestToast());

        assertFalse(screen.isFinishing());
        // Gives any post that should not happen time to arrive before comparing.
        Thread.sleep(300);
        assertEquals(before, StandIn.received("feedback"));
    }

    @Test
    public void privacyShowsTheAgreementWithTheAppName() {
        Privacy screen = Robolectric.buildActivity(Privacy.class).setup().get();
        String text = ((TextView) screen.findViewById(R.id.privacy_txt)).getText().toString();
        // The agreement's ${APP_NAME} placeholder must be replaced by the app name.
        assertTrue(text, text.startsWith("科目三隐私协议"));
        assertFalse(text.contains("${APP_NAME}"));
        screen.findViewById(R.id.top_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eachRecommendationOpensItsSiteOrDownload() {
        SoftwareRecommendData data = new SoftwareRecommendData();
        data.site1URL = "http://m.exam-guide.example/";
        data.site1DownloadURL = "http://m.exam-guide.example/download.apk";
        data.site2URL = "http://tuijian.example/weizhang/";
        data.site2DownloadURL = "http://tuijian.example/weizhang.apk";
        // The recommendation data is held statically, so it is reset to null at the end.
        CallalinConfig.setSoftwareRecommendData(data);
        SoftwareRecommend screen = Robolectric.buildActivity(SoftwareRecommend.class).setup().get();

        // The text opens the site URL, and the download button opens the download URL with
        // ACTION_VIEW.
        screen.findViewById(R.id.software_text1).performClick();
        assertEquals(data.site1URL, shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.software_download2).performClick();
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(data.site2DownloadURL, download.getDataString());
        CallalinConfig.setSoftwareRecommendData(null);
    }

    @Test
    public void theBrowserLoadsItsPageAndItsToolbarWorks() throws Exception {
        Intent intent = new Intent(app, MyWebView.class);
        intent.putExtra(MyWebView.INTENT_URL, "http://tuijian.example/wanchebibei/");
        intent.putExtra(MyWebView.INTENT_TITLE, "司机必备");
        // With title changes off, the intent's title stays after the page finishes loading.
        intent.putExtra(MyWebView.INTENT_CHANGE_TITLE, false);
        MyWebView screen = Robolectric.buildActivity(MyWebView.class, intent).setup().get();
        WebView web = (WebView) screen.findViewById(R.id.web_view);
        // The first load happens asynchronously, so the test waits until a URL is recorded.
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        assertEquals("http://tuijian.example/wanchebibei/", shadowOf(web).getLastLoadedUrl());

        shadowOf(web).getWebViewClient().onPageFinished(web, "http://tuijian.example/wanchebibei/");
        idle();
        assertEquals("司机必备", ((TextView) screen.findViewById(R.id.top_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.my_progress_bar).getVisibility());
        // http links are consumed and loaded in the same view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://tuijian.example/baoyang/"));
        assertEquals("http://tuijian.example/baoyang/", shadowOf(web).getLastLoadedUrl());

        screen.findViewById(R.id.web_view_btn_refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        screen.findViewById(R.id.web_view_btn_refresh).performClick();

        // With history, back goes back in the page and the screen stays open.
        shadowOf(web).setCanGoBack(true);
        screen.findViewById(R.id.web_view_btn_back).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(screen.isFinishing());

        // tel: links open the dialer with ACTION_DIAL rather than calling directly.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:4006123456");
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4006123456", dial.getDataString());

        // Once the error page shows, back closes the screen even though the page reports history.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "http://tuijian.example/wanchebibei/");
        assertEquals("file:///android_asset/activity/error_page/error.htm", shadowOf(web).getLastLoadedUrl());
        screen.findViewById(R.id.web_view_btn_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCityIsPickedFromItsProvinceAndAMunicipalityAtOnce() {
        // 北京 has one city and 广东 has two; the single-city case is checked last.
        ArrayList<CitySet> provinces = new ArrayList<CitySet>(Arrays.asList(
                new CitySet("北京", Arrays.asList("北京")),
                new CitySet("广东", Arrays.asList("广州", "深圳"))));
        Intent intent = new Intent(app, SelectCity.class);
        intent.putParcelableArrayListExtra(SelectCity.INTENT_DATA_LIST, provinces);
        ActivityController<SelectCity> controller = Robolectric.buildActivity(SelectCity.class, intent).setup();
        SelectCity screen = controller.get();
        ListView list = (ListView) screen.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());

        // Picking a province with several cities opens a second SelectCity at city level.
        list.performItemClick(null, 1, 1);
        Intent cities = shadowOf(screen).getNextStartedActivity();
        assertEquals(SelectCity.SELECT_LEVEL_CITY, cities.getIntExtra(SelectCity.INTENT_SELECT_LEVEL, 0));
        SelectCity cityScreen = Robolectric.buildActivity(SelectCity.class, cities).setup().get();
        assertEquals("请选择城市", ((TextView) cityScreen.findViewById(R.id.select_city_title)).getText().toString());
        ListView cityList = (ListView) cityScreen.findViewById(R.id.list_view);
        cityList.performItemClick(null, 1, 1);
        assertTrue(cityScreen.isFinishing());
        Intent picked = shadowOf(cityScreen).getResultIntent();
        assertEquals("深圳", picked.getStringExtra(SelectCity.RESULT_SELECT_CITY));

        // The city screen's result is passed on unchanged, and the province screen finishes with
        // it.
        shadowOf(screen).receiveResult(cities, Activity.RESULT_OK, picked);
        assertTrue(screen.isFinishing());
        assertEquals("深圳", shadowOf(screen).getResultIntent().getStringExtra(SelectCity.RESULT_SELECT_CITY));

        // A province with a single city is picked at once, with no second screen.
        SelectCity again = Robolectric.buildActivity(SelectCity.class, intent).setup().get();
        ((ListView) again.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("北京", shadowOf(again).getResultIntent().getStringExtra(SelectCity.RESULT_SELECT_CITY));
    }
}
