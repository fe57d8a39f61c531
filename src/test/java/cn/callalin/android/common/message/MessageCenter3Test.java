package cn.callalin.android.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import cn.callalin.android.common.R;
import cn.callalin.android.common.activity.HTML5WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;
import testsupport.Phone;

@RunWith(RobolectricTestRunner.class)
public class MessageCenter3Test {

    private Application app;
    private Activity activity;
    /**
     * Listener calls are recorded in order, so tests can assert the exact sequence.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The message center is a single shared instance, so each test points its listener at a
        // fresh list.
        MessageCenter3.getInstence().setListener(new MessageCenter3.MessageListener() {
            @Override
            public void onShowMessageMark() {
                heard.add("mark");
            }

            @Override
            public void onDismissMessageMark() {
                heard.add("dismiss");
            }

            @Override
            public void onReceiveNotificationMsg(String msgId, String msgType, String title, String summary,
                    String content, String action) {
                heard.add("notify " + msgId + " " + title + " " + summary);
            }

            @Override
            public void onStartMessageActivity(String msgId) {
                heard.add("open " + msgId);
            }
        });
    }

    @After
    public void tearDown() {
        // The check answer is removed so the next test serves its own.
        StandIn.removeData("notices/check.json");
    }

    /**
     * Serves a check answer with one id to show, one to cache and one to delete, then runs
     * doMessage on the main looper.
     */
    private void check(String showId, String cache, String delete) throws Exception {
        StandIn.setData("notices/check.json", new JSONObject().put("showId", showId)
                .put("cacheList", new JSONArray().put(cache)).put("deleteList", new JSONArray().put(delete)).toString());
        MessageCenter3.getInstence().doMessage(activity, new Handler(Looper.getMainLooper()), null);
    }

    private static boolean read(String msgId) {
        return MessageDBUtils.getMessageById(msgId).optBoolean("read");
    }

    @Test
    public void aTextMessageShowsAndOkOpensItsLinkWhileCachedAndDeletedIdsAreApplied() throws Exception {
        // This row exists beforehand so the deleteList entry has something to remove.
        ContentValues old = new ContentValues();
        old.put("msg_id", "old-1");
        MessageDBUtils.inserttMessageToDB(old);

        check("text-1", "ziphtml-1", "old-1");
        // Showing, deleting and caching finish independently, so all three are awaited together.
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && MessageDBUtils.getRowIdByMsgId("old-1") < 0
                        && MessageUtils.getZipPopupFile(app, "ziphtml-1").exists();
            }
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("科目三考试预约已开放，点确定查看考场。", shadowOf(dialog).getMessage().toString());
        // Showing alone does not mark a message read. Only OK does.
        assertFalse(read("text-1"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(HTML5WebView.class.getName(), link.getComponent().getClassName());
        assertEquals("http://applet.example/product/kaochang/index.html", link.getStringExtra("baseURL"));
        assertTrue(read("text-1"));
        // "mark" comes when the message arrives, and "dismiss" comes once it is read.
        assertEquals("[mark, dismiss]", heard.toString());
        // Tracking arrives asynchronously. Once "ok" is there, "show" must already have been sent.
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return StandIn.received("notice-track").contains("text-1 ok");
            }
        });
        assertTrue(StandIn.received("notice-track").contains("text-1 show"));

        // the cached package's own page, opened by the message box
        WebView box = messageBox();
        // A detail request for a cached id loads the page unpacked from its package, not from the
        // network.
        Phone.prompt(box, "invoke", "callalin://x/applet/msgbox/message/detail?nid=ziphtml-1");
        final WebView page = box;
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(shadowOf(page).getLastLoadedUrl()).endsWith("ziphtml-1/htmzip/detail.html");
            }
        });
        assertTrue(MessageUtils.getZipDetailFile(app, "ziphtml-1").exists());
    }

    @Test
    public void anHtmlMessageShowsItsPageInADialog() throws Exception {
        check("html-1", "", "");
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("灯光模拟新题", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        WebView web = (WebView) dialog.findViewById(R.id.webview);
        // An HTML message's body goes into the dialog's web view through loadDataWithBaseURL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("新增 5 道夜间题"));
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes without reading, so no "dismiss" follows "mark".
        assertEquals("[mark]", heard.toString());
    }

    @Test
    public void notificationAndSilentMessagesOnlyMark() throws Exception {
        // A notification message reaches the listener as a notify call, and no dialog is shown.
        check("notice-1", "", "");
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.size() == 2;
            }
        });
        assertEquals("[mark, notify notice-1 消息中心 你有一条新消息]", heard.toString());

        // The list is cleared so the silent message's calls are counted alone.
        heard.clear();
        check("silent-1", "", "");
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Awaiting the stored row as well as the mark keeps the assertions from running
                // before processing ends.
                return MessageDBUtils.getRowIdByMsgId("silent-1") > 0 && heard.size() == 1;
            }
        });
        assertEquals("[mark]", heard.toString());
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRedirectOpensTheWebScreen() throws Exception {
        check("redirect-1", "", "");
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A redirect marks itself read when it opens the page, so read is the signal to
                // wait for.
                return MessageDBUtils.getRowIdByMsgId("redirect-1") > 0 && read("redirect-1");
            }
        });
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://applet.example/product/event/index.html", page.getStringExtra("baseURL"));
        assertEquals("驾考活动", page.getStringExtra("defaultTitle"));
    }

    @Test
    public void offlineThePreloadMessageIsShown() throws Exception {
        ContentValues values = new ContentValues();
        values.put("msg_id", "pre-1");
        values.put("msg_type", "text");
        values.put("show_style", "normal");
        values.put("title", "离线提醒");
        values.put("content", "{\"data\":\"没有网络也能复习灯光题。\"}");
        values.put("action", "{}");
        // -1 leaves the window and expiry open and 0 leaves frequency unlimited, so this row
        // qualifies as the preload message.
        values.put("start_time", -1);
        values.put("end_time", -1);
        values.put("expired_time", -1);
        values.put("frequency_days", 0);
        values.put("frequency_times", 0);
        values.put("native_create_time", System.currentTimeMillis());
        MessageDBUtils.inserttMessageToDB(values);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, doMessage falls back to the stored preload message.
        shadowOf(cm).setActiveNetworkInfo(null);

        MessageCenter3.getInstence().doMessage(activity, new Handler(Looper.getMainLooper()), null);
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        assertEquals("没有网络也能复习灯光题。",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void theMessageBoxBridgeAnswersFromTheDatabase() throws Exception {
        for (String id : new String[] { "a", "b" }) {
            ContentValues values = new ContentValues();
            values.put("msg_id", id);
            values.put("msg_type", "text");
            values.put("title", "消息" + id);
            values.put("content", "{\"data\":\"" + id + "\"}");
            values.put("action", "{}");
            // native_create_time sorts the list newest first, so b (2) comes before a (1).
            values.put("native_create_time", "a".equals(id) ? 1 : 2);
            MessageDBUtils.inserttMessageToDB(values);
        }
        final WebView box = messageBox();

        // The callback gets a uuid instead of the data, and the page itself is fetched by that
        // uuid through fetchcontext.
        Phone.prompt(box, "invoke", "callalin://x/applet/msgbox/message/list?pageindex=1&pagesize=20&callback=list($context)");
        String called = awaitScript(box, "javascript:list(");
        // Strips "javascript:list(" and the trailing ")" to leave the JSON argument.
        String uuid = new JSONObject(called.substring("javascript:list(".length(), called.length() - 1)).getString("uuid");
        JSONObject page = new JSONObject(Phone.prompt(box, "execute", "callalin://x/fetchcontext?uuid=" + uuid));
        assertTrue(page.getBoolean("result"));
        JSONArray list = page.getJSONObject("data").getJSONArray("list");
        assertEquals("b", list.getJSONObject(0).getString("nid"));
        assertEquals("消息a", list.getJSONObject(1).getString("title"));

        Phone.prompt(box, "invoke", "callalin://x/applet/msgbox/message/get?nid=a&callback=got($context)");
        called = awaitScript(box, "javascript:got(");
        assertEquals("a", new JSONObject(called.substring("javascript:got(".length(), called.length() - 1))
                .getJSONObject("value").getJSONObject("content").getString("data"));

        Phone.prompt(box, "execute", "callalin://x/applet/msgbox/message/read?nid=a");
        assertTrue(read("a"));
        Phone.prompt(box, "execute", "callalin://x/applet/msgbox/message/delete?nid=b");
        // -1 means no row has that id.
        assertEquals(-1, MessageDBUtils.getRowIdByMsgId("b"));
    }

    /**
     * A bare web view with the message chrome client, enough for prompt() bridge calls.
     */
    private WebView messageBox() {
        WebView box = new WebView(activity);
        box.setWebChromeClient(MessageUtils.createMessageWebChromeClient(activity, null, null,
                new Handler(Looper.getMainLooper()), null, "message_share", "key", null));
        return box;
    }

    /**
     * Polls until the web view loads a URL with the given javascript: prefix, then returns that
     * URL.
     */
    private static String awaitScript(final WebView box, final String start) throws Exception {
        Phone.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return String.valueOf(shadowOf(box).getLastLoadedUrl()).startsWith(start);
            }
        });
        return shadowOf(box).getLastLoadedUrl();
    }
}
