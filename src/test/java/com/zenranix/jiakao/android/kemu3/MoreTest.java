package com.zenranix.jiakao.android.kemu3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.callalin.android.common.activity.FeedBack;
import cn.callalin.android.common.activity.HTML5WebView;
import cn.callalin.android.common.message.MessageDBUtils;
import cn.callalin.new_weibo.ShareSDKClient.ShareSDKParams;
import cn.callalin.new_weibo.ShareSDKUIActivity;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.tencent.qq.QQ;

import com.zenranix.jiakao.android.kemu3.utils.DataUtils;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.Phone;

/** The "More" screen: each row's job, the capture button and the share screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Clears the QQ account set in shareSettingsBindAnAccount, so later tests start unbound.
        System.clearProperty(Platform.ACCOUNT_PROPERTY + QQ.NAME);
    }

    private static More more() {
        return Robolectric.buildActivity(More.class).setup().get();
    }

    /**
     * Returns the intent the click started, or null if it started none. Each call takes that
     * intent out of the record.
     */
    private static Intent tap(More more, int row) {
        more.findViewById(row).performClick();
        return shadowOf(more).getNextStartedActivity();
    }

    @Test
    public void eachRowDoesItsJob() throws Exception {
        // One unread message, so the new-message icon shows before the message centre is opened
        // and is gone after.
        ContentValues unread = new ContentValues();
        unread.put("msg_id", "n1");
        MessageDBUtils.inserttMessageToDB(unread);
        More more = more();
        assertEquals("更多", ((TextView) more.findViewById(R.id.top_title)).getText().toString());
        assertEquals(View.GONE, more.findViewById(R.id.option_view_in_market).getVisibility());

        assertEquals(FeedBack.class.getName(), tap(more, R.id.option_feed_back).getComponent().getClassName());
        assertEquals(ShareSetting.class.getName(), tap(more, R.id.option_share_setting).getComponent().getClassName());
        Intent sjbb = tap(more, R.id.option_sjbb);
        assertEquals(HTML5WebView.class.getName(), sjbb.getComponent().getClassName());
        assertEquals("http://tuijian.example/wanchebibei/", sjbb.getStringExtra("baseURL"));
        assertEquals("司机必备", sjbb.getStringExtra("defaultTitle"));
        assertEquals("http://ad.example/recommend/android/index.htm?qudao=callalin",
                tap(more, R.id.option_jptj).getStringExtra("baseURL"));

        assertEquals(View.VISIBLE, more.findViewById(R.id.new_txt_icon).getVisibility());
        assertEquals(MessageActivity.class.getName(), tap(more, R.id.option_message_center).getComponent().getClassName());
        assertEquals(View.GONE, more.findViewById(R.id.new_txt_icon).getVisibility());
        assertTrue(!MessageDBUtils.haveMessageUnreaded());

        // The update check answers by toast, later rather than at once, so it is awaited.
        more.findViewById(R.id.option_check_update).performClick();
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "当前版本已经是最新版！".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        Intent privacy = tap(more, R.id.option_privacy);
        // The recorded intent is built by hand; a click does not launch the next screen here.
        ShowTextContent text = Robolectric.buildActivity(ShowTextContent.class, privacy).setup().get();
        assertEquals("隐私协议", ((TextView) text.findViewById(R.id.top_title)).getText().toString());
        assertTrue(((TextView) text.findViewById(R.id.text_content)).getText().toString().startsWith("科目三隐私协议"));

        About about = Robolectric.buildActivity(About.class, tap(more, R.id.option_about)).setup().get();
        assertEquals("关于", ((TextView) about.findViewById(R.id.top_title)).getText().toString());
        about.findViewById(R.id.about_link).performClick();
        assertEquals("http://ad.vendor.example/product/jiakaobaodian/m/site/android/index.htm",
                shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.site).performClick();
        assertEquals("http://ad.vendor.example/driver-assit/android/index.htm",
                shadowOf(about).getNextStartedActivity().getDataString());

        File capture = DataUtils.getCaptureCurrentFile();
        // Deleted first, so a length above 0 proves the share tap wrote it; a missing file has
        // length 0.
        capture.delete();
        Intent share = tap(more, R.id.option_share);
        assertTrue(capture.length() > 0);
        Share screen = Robolectric.buildActivity(Share.class, share).setup().get();
        screen.findViewById(R.id.share_button).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareSDKUIActivity.class.getName(), picker.getComponent().getClassName());
        ShareSDKParams params = (ShareSDKParams) picker.getSerializableExtra(ShareSDKUIActivity.INTENT_SHARE_PARAMS);
        // The picker must get the capture file's path as the image to share.
        assertEquals(capture.getAbsolutePath(), params.shareImagePath);
    }

    @Test
    public void theCaptureButtonSavesTheScreenAndOpensTheShareScreen() throws Exception {
        final More more = more();
        File capture = DataUtils.getCaptureCurrentFile();
        // Deleted first, so a length above 0 proves the capture button wrote a new file.
        capture.delete();
        more.findViewById(R.id.top_btn).performClick();
        final Intent[] share = new Intent[1];
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(more).getNextStartedActivity();
                // Polls because the start comes later. A found intent is kept, since each read
                // takes it out of the record.
                share[0] = next != null ? next : share[0];
                return share[0] != null;
            }
        });
        assertEquals(Share.class.getName(), share[0].getComponent().getClassName());
        assertTrue(share[0].getBooleanExtra("takePhoto", false));
        assertTrue(DataUtils.getCaptureCurrentFile().length() > 0);

        Share screen = Robolectric.buildActivity(Share.class, share[0]).setup().get();
        // With takePhoto set, Share starts the picker by itself, with no tap on share_button.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareSDKUIActivity.class.getName(), picker.getComponent().getClassName());
    }

    @Test
    public void shareSettingsBindAnAccount() throws Exception {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        qq.applicationInfo = new ApplicationInfo();
        qq.applicationInfo.packageName = qq.packageName;
        // Installing a package named com.tencent.mobileqq makes QQ count as present on the phone.
        shadowOf(app.getPackageManager()).installPackage(qq);
        // Platform reads the account from this property; its userName is what the row must show
        // once bound.
        System.setProperty(Platform.ACCOUNT_PROPERTY + QQ.NAME, "{\"userId\":\"qq-9\",\"userName\":\"路考达人\","
                + "\"userGender\":\"f\",\"userIcon\":\"\",\"birthday\":\"\",\"description\":\"\",\"snsUserUrl\":\"\"}");
        ShareSetting settings = Robolectric.buildActivity(ShareSetting.class).setup().get();
        final ViewGroup list = (ViewGroup) settings.findViewById(R.id.share_setting_list);
        // Six rows, with QQ fourth (index 3).
        assertEquals(6, list.getChildCount());
        final View qqRow = list.getChildAt(3);
        assertEquals("QQ", ((TextView) qqRow.findViewById(R.id.share_setting_name)).getText().toString());
        assertEquals("未绑定", ((TextView) qqRow.findViewById(R.id.share_setting_account)).getText().toString());

        qqRow.performClick();
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "路考达人".equals(((TextView) qqRow.findViewById(R.id.share_setting_account)).getText().toString());
            }
        });
        // Binding QQ changes only its own row; the first row stays unbound.
        assertEquals("未绑定", ((TextView) list.getChildAt(0).findViewById(R.id.share_setting_account)).getText().toString());
        // Runs what is left on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
