package cn.callalin.android.common.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;


import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;
import testsupport.Phone;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private Activity activity;
    private Handler handler;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = new Handler(Looper.getMainLooper());
    }

    @After
    public void tearDown() {
        StandIn.removeData("update.json");
    }

    /**
     * Runs the main looper twenty times with 50 ms pauses, about a second, so background work can
     * post back. It is used where the test expects nothing to appear, because there is no
     * condition to wait for.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * A ProgressDialog is also an AlertDialog, so it is excluded. Otherwise the spinner of a
     * foreground check would end the wait before the real dialog shows.
     */
    private static Callable<Boolean> dialogShown() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing();
            }
        };
    }

    /**
     * This needs a dialog to have been shown already, because the latest dialog is dereferenced
     * without a null check.
     */
    private static Callable<Boolean> progressGone() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        };
    }

    private static Callable<Boolean> toasted(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    /**
     * Changes only the version and forceupdate fields of the served update data and keeps the
     * rest. tearDown drops the override, so every test starts from the default data.
     */
    private static void latest(String version, boolean force) throws Exception {
        JSONObject update = new JSONObject(StandIn.data("update.json"));
        update.put("version", version).put("forceupdate", force);
        StandIn.setData("update.json", update.toString());
    }

    @Test
    public void anOlderVersionGetsTheUpdateDialogAndOkOpensTheLink() throws Exception {
        latest("1.2.0.0", false);
        // The third argument selects the foreground check. Only that mode tells the user about "up
        // to date" and failures, as the tests below show.
        UpdateCenter.getInstance().checkUpdate(activity, handler, true, false);
        Phone.await(dialogShown());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://m.exam-guide.example/download/kemu3.apk", site.getDataString());
        // A plain update opens the link and leaves the process running. Compare the forced case
        // below.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // Tracking of the OK choice arrives asynchronously, so the test waits for it instead of
        // asserting at once.
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return StandIn.received("update-track").contains("ok");
            }
        });
    }

    @Test
    public void theLatestVersionIsToldOnlyInTheForeground() throws Exception {
        UpdateCenter.getInstance().checkUpdate(activity, handler, false, false);
        settle();
        // A background check that finds the current version shows neither a toast nor a progress
        // dialog.
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        UpdateCenter.getInstance().checkUpdate(activity, handler, true, false);
        Phone.await(toasted("当前版本已经是最新版！"));
        Phone.await(progressGone());
    }

    @Test
    public void aServerFailureIsToldOnlyInTheForeground() throws Exception {
        // Unparseable JSON stands for a server failure.
        StandIn.setData("update.json", "{broken");
        UpdateCenter.getInstance().checkUpdate(activity, handler, false, false);
        settle();
        assertNull(ShadowToast.getLatestToast());

        UpdateCenter.getInstance().checkUpdate(activity, handler, true, false);
        Phone.await(toasted("检查更新失败，请稍后再试！"));
        Phone.await(progressGone());
    }

    @Test
    public void aForcedUpdateKeepsAsking() throws Exception {
        latest("2.0.0.0", true);
        UpdateCenter.getInstance().checkUpdate(activity, handler, false, false);
        Phone.await(dialogShown());
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // In a forced update, refusing with the negative button kills the process.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The server now fails, yet the update dialog comes back. This means the earlier forced
        // answer must be kept and used when the check fails.
        StandIn.setData("update.json", "{broken");
        UpdateCenter.getInstance().checkUpdate(activity, handler, false, false);
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals("发现新版本", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void aNewNoticeIsShownOnceAndTheChannelIsKnown() throws Exception {
        UpdateManager.getInstance().checkNoticeBackground(activity, handler);
        Phone.await(dialogShown());
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("考场开放日", shadowOf(notice).getTitle().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://applet.example/product/kaochang/open.html", shadowOf(activity).getNextStartedActivity().getDataString());

        UpdateManager.getInstance().checkNoticeBackground(activity, handler);
        settle();
        // A second background check shows no new dialog, so the latest one is still the first
        // notice. Id "2" is recorded as already seen.
        assertEquals(notice, ShadowDialog.getLatestDialog());
        assertEquals("2", NoticeManager.getInstance().getNoticeId());

        assertEquals("callalin", UpdateManager.getVr());
    }
}
