package cn.callalin.new_weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import cn.callalin.new_weibo.ShareSDKClient.ShareSDKParams;
import cn.callalin.weibo.R;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.tencent.qq.QQ;

import java.io.File;
import java.io.FileOutputStream;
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

import standin.StandIn;
import testsupport.Phone;

@RunWith(RobolectricTestRunner.class)
public class ShareSDKClientTest {

    private Application app;
    private Activity caller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The QQ login answer is a system property, so it is cleared to keep it from leaking into
        // other tests.
        System.clearProperty(Platform.ACCOUNT_PROPERTY + QQ.NAME);
    }

    /**
     * Registers the package with the shadow package manager, so checks for an installed client
     * find it.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Writes a 100 x 50 PNG into the app's files folder.
     */
    private File image() throws Exception {
        File file = new File(app.getFilesDir(), "shot.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The picker for these params, as share() opens it. */
    private ShareSDKUIActivity picker(ShareSDKParams params) {
        new ShareSDKClient().share(caller, params);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(ShareSDKUIActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the picker from the very intent that share() started, so the params arrive as
        // share() packed them.
        return Robolectric.buildActivity(ShareSDKUIActivity.class, intent).setup().get();
    }

    private ShareSDKParams params(String text, String image) {
        ShareSDKParams params = new ShareSDKParams();
        params.shareTextContent = text;
        params.shareImagePath = image;
        // The image path goes in both fields.
        params.imageData = image;
        params.title = "科目三";
        params.siteUrl = "http://m.exam-guide.example";
        return params;
    }

    @Test
    public void shareTextsAreFetchedOnceADayAndFillAnEmptyShare() throws Exception {
        // The share texts are fetched without this test asking, so it waits for them. Calling
        // onApplicationStart again the same day must not send another request within 300 ms.
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShareSDKClient.getShareContent().length() > 0;
            }
        });
        String fetched = StandIn.received("share-texts");
        ShareSDKClient.onApplicationStart(app);
        Thread.sleep(300);
        assertEquals(fetched, StandIn.received("share-texts"));

        // Empty text is replaced by one of the fetched share texts.
        ShareSDKUIActivity picker = picker(params("", null));
        picker.findViewById(R.id.share_sina_weibo).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.sina.weibo", sent.getPackage());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, StandIn.data("share-texts.json").contains("\"" + text + "\""));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void eachPlatformButtonSharesAndTellsHowItWent() throws Exception {
        install("com.tencent.mobileqq");
        install("com.tencent.mm");
        String image = image().getPath();
        // buttons and apps are matched by index. Both QQ buttons go to the QQ app, and both WeChat
        // buttons go to the WeChat app.
        int[] buttons = { R.id.share_qq_friend, R.id.share_qq_weibo, R.id.share_qzone, R.id.share_sina_weibo,
                R.id.share_weixin, R.id.share_weixin_friend };
        String[] apps = { "com.tencent.mobileqq", "com.tencent.WBlog", "com.tencent.mobileqq", "com.sina.weibo",
                "com.tencent.mm", "com.tencent.mm" };
        for (int i = 0; i < buttons.length; i++) {
            ShareSDKUIActivity picker = picker(params("灯光模拟一次过", image));
            picker.findViewById(buttons[i]).performClick();
            // The result toast is posted to the main looper, so it is idled first.
            shadowOf(Looper.getMainLooper()).idle();
            Intent sent = shadowOf(app).getNextStartedActivity();
            assertEquals(apps[i], sent.getPackage());
            assertEquals("灯光模拟一次过", sent.getStringExtra(Intent.EXTRA_TEXT));
            assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
            assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
            assertTrue(picker.isFinishing());
        }

        // An image path that does not exist makes the share fail and show the failure toast.
        ShareSDKUIActivity failing = picker(params("灯光模拟一次过", "/no/such/picture.png"));
        failing.findViewById(R.id.share_sina_weibo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("分享失败，请稍候再试！", ShadowToast.getTextOfLatestToast());

        final Intent[] result = new Intent[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent;
            }
        }, new IntentFilter(ShareSDKClient.INTENT_ACTION_SHARE_RESULT));
        ShareSDKParams asked = params("灯光模拟一次过", null);
        // With needSendCallbackBrocast set, the result is also broadcast, together with the
        // platform name.
        asked.needSendCallbackBrocast = true;
        picker(asked).findViewById(R.id.share_qzone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(result[0].getBooleanExtra(ShareSDKClient.ACTION_RESULT_OK, false));
        assertEquals("QZone", result[0].getStringExtra(ShareSDKClient.ACTION_SHARE_NAME));
    }

    @Test
    public void aPlatformWhoseAppIsMissingSaysSo() {
        ShareSDKUIActivity picker = picker(params("t", null));
        picker.findViewById(R.id.share_qq_friend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未安装QQ客户端，请安装后分享！", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
        // A missing client app starts no activity; the picker only closes.
        assertNull(shadowOf(app).getNextStartedActivity());

        ShareSDKUIActivity wechat = picker(params("t", null));
        wechat.findViewById(R.id.share_weixin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未安装微信客户端，请安装后分享！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theScreenshotShareOpensThePickerWithTheScreenAndThePosterFrames() throws Exception {
        ShareSDKClient.doShareScreen(caller, new Handler(Looper.getMainLooper()), params("t", null), -1);
        final Intent[] picker = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept.
        // A later poll would return null.
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(caller).getNextStartedActivity();
                if (next != null) {
                    picker[0] = next;
                }
                return picker[0] != null;
            }
        });
        ShareSDKParams params = (ShareSDKParams) picker[0].getSerializableExtra(ShareSDKUIActivity.INTENT_SHARE_PARAMS);
        File shot = new File(params.shareImagePath);
        assertTrue(shot.length() > 0);

        File image = image();
        String poster = ShareSDKClient.generateShareBitmap(app, image.getPath());
        // The poster is written to a new file, and the source image is left as it is.
        assertFalse(image.getPath().equals(poster));
        Bitmap made = BitmapFactory.decodeFile(poster);
        assertEquals(320, made.getWidth());
        // The expected height is 48 + 32 + 30 + 38 + 256 = 404, with a width of 320.
        assertEquals(48 + 32 + 30 + 38 + 2 * 128, made.getHeight());
    }

    @Test
    public void anAccountLogsInThroughItsPlatformAndIsKept() throws Exception {
        install("com.tencent.mobileqq");
        // The QQ login returns this account JSON.
        System.setProperty(Platform.ACCOUNT_PROPERTY + QQ.NAME, "{\"userId\":\"qq-openid-7\",\"userName\":\"学车小王\","
                + "\"userGender\":\"m\",\"userIcon\":\"http://applet.example/a.png\",\"birthday\":\"1990-01-01\","
                + "\"description\":\"\",\"snsUserUrl\":\"\"}");
        final AccountManager.Account[] logged = new AccountManager.Account[1];
        AccountManager.getInstance().doAuthorization(app, new Handler(Looper.getMainLooper()),
                AccountManager.AccountType.QQFriend, new AccountManager.AuthListener() {
                    @Override
                    public void onComplete(AccountManager.Account account) {
                        logged[0] = account;
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logged[0] != null;
            }
        });
        assertEquals("学车小王", logged[0].nickName);
        // userId is a positive number assigned on login, separate from the openid string.
        assertTrue(logged[0].userId > 0);
        AccountManager.Account kept = AccountManager.getInstance().getAccount(app, AccountManager.AccountType.QQFriend);
        assertEquals(logged[0].userId, kept.userId);
        // The gender "m" is stored as "Male".
        assertEquals("Male", kept.gender);
        // Registration records the account type, the openid and the assigned userId.
        assertTrue(StandIn.received("third-users").contains("qq-friend qq-openid-7 " + kept.userId));
        // Accounts are kept per type, so logging in with QQ leaves Sina empty.
        assertNull(AccountManager.getInstance().getAccount(app, AccountManager.AccountType.Sina));
    }
}
