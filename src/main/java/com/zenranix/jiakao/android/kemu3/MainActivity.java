/*
 * Runs the app's main screen: a pager whose first page is a list of bundled lessons and whose
 * other pages are web pages built from a JSON list in the saved configuration, or from a built-in
 * list. A row of header tabs is kept in step with the pager. onCreate starts the update and
 * message checks, builds the UI through initUI and registers a share receiver, which onDestroy
 * unregisters. Each web page has its own WebViewClient, WebChromeClient and touch listener, and
 * these share adWebErrorStates and canPagerScroll. Pages reach native code through callalin-scheme
 * links, JS prompts and this activity exposed as a script interface.
 */
package com.zenranix.jiakao.android.kemu3;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage.QuotaUpdater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.activity.utils.GiftBoxUtils;
import cn.callalin.android.common.activity.utils.CallalinProtocolUtils;
import cn.callalin.android.common.activity.utils.CallalinProtocolUtils.CallalinProtocolData;
import cn.callalin.android.common.activity.utils.CallalinUrl;
import cn.callalin.android.common.call.CallPhoneManager;
import cn.callalin.android.common.config.LocationUtils;
import cn.callalin.android.common.message.MessageCenter3;
import cn.callalin.android.common.message.MessageCenter3.MessageListener;
import cn.callalin.android.common.update.UpdateCenter;
import cn.callalin.android.common.update.UpdateManager;
import cn.callalin.android.common.utils.MiscUtils;

import com.zenranix.jiakao.android.kemu3.data.MyApplication;
import com.zenranix.jiakao.android.kemu3.data.MyListAdapter;
import com.zenranix.jiakao.android.kemu3.data.MyListAdapter.AdapterData;
import com.zenranix.jiakao.android.kemu3.data.Setting;
import com.zenranix.jiakao.android.kemu3.utils.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Set in onCreate to the most recent instance, and passed as the Activity to the update check
     * and the gift box.
     */
    public static MainActivity main;

    /**
     * Intent extra key. When true, only the list page is shown, with its own header and a back
     * button that finishes the activity, and no web pages or tabs are built.
     */
    public static final String ACTION_SIMPLE_STYLE = "action_show_with_simple_style";
    /**
     * SharedPreferences name under which each web page's network-first flag is read, keyed by its
     * URL. It is also handed to the callalin URI handlers as the name to save under.
     */
    private static final String SHARE_NAME = "main_web_share_name";

    private ViewPager pager;

    private Handler handler;

    /**
     * Set by the first back press on page 0. Nothing shown here resets it, so once it is true the
     * next back press on page 0 exits.
     */
    private boolean willExit;

    private View mainPage;

    private MyReceiver receiver;

    private boolean simpleStyle;

    private WebView giftView;

    private HorizontalScrollView topScroll;

    /**
     * Web pages clear this through the touchCoordinate call so that MyPager stops taking their
     * swipes. MyPager sets it back to true on ACTION_UP.
     */
    private boolean canPagerScroll = true;

    /**
     * One entry per web page, where entry i belongs to pager page i + 1. An entry is true while
     * that page shows the bundled error page, and it is sized in generateAdTagView.
     */
    private boolean[] adWebErrorStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The handler and main must be set before the update calls and initUI, because those use
        // them.
        handler = new Handler();
        main = this;

        MyApplication.getInstance().setShowAdCloseBtn(true);

        LocationUtils.createSearchLocation();

        UpdateManager.getInstance().onApplicationStart(this, handler);
        UpdateManager.getInstance().checkNoticeBackground(this, handler);
        UpdateCenter.getInstance().checkUpdate(main, handler, false, false);

        initUI();

        checkMessage();

        // Turns share broadcasts into the Share screen. The receiver is unregistered in onDestroy
        // so it is not left registered after the activity goes.
        IntentFilter filter = new IntentFilter("action_callalin_share");
        receiver = new MyReceiver();
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Header tabs in pager order: entry 0 is the static first header and entry i + 1 is the tab
     * for web page i. refreshTitle relies on each index matching a pager position.
     */
    private ArrayList<View> allTitleView = new ArrayList<View>();
    /**
     * Pages shown by MyPagerAdapter, with the list page always at index 0.
     */
    private ArrayList<View> viewList = new ArrayList<View>();

    /**
     * Builds the list page, the optional web pages and their tabs, and the pager, then wires up
     * the list clicks, the image, the header button and the delayed gift box.
     */
    private void initUI() {
        // 初始化代码
        simpleStyle = getIntent().getBooleanExtra(ACTION_SIMPLE_STYLE, false);

        mainPage = View.inflate(this, R.layout.main_panel, null);

        // Inflated once, given the script interfaces here, and later handed to the gift box after
        // its delay.
        giftView = (WebView) View.inflate(this, R.layout.adwebview, null);
        addWebJS(giftView);
        topScroll = (HorizontalScrollView) findViewById(R.id.main_top_scroll);

        viewList.add(mainPage);
        // Simple style hides the activity header and uses the page's own header. Only the list
        // page goes into viewList, so the pager has a single page.
        if (simpleStyle) {
            findViewById(R.id.real_main_header).setVisibility(View.GONE);
            mainPage.findViewById(R.id.main_page_header).setVisibility(View.VISIBLE);

            mainPage.findViewById(R.id.top_btn).setVisibility(View.GONE);
            mainPage.findViewById(R.id.image).setVisibility(View.GONE);
            mainPage.findViewById(R.id.top_back).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            ((TextView) mainPage.findViewById(R.id.top_title)).setText("科目三(大路考)");
        } else {
            // generateAdTagView also adds one header tab per web page, so the tab row and viewList
            // grow together.
            viewList.addAll(generateAdTagView(false));
        }

        // MyPager honours canPagerScroll. It is added in code to main_panel rather than declared
        // in the layout.
        pager = new MyPager(this);
        pager.setAdapter(new MyPagerAdapter());
        pager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Recolours the tabs and scrolls the tab row for every page change, including
                // changes made by tab clicks and the back key.
                refreshTitle(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        LinearLayout mainPanel = (LinearLayout) findViewById(R.id.main_panel);
        mainPanel.addView(pager);

        // Each item's key is used as the title and its value as a path under the app assets.
        final ArrayList<AdapterData> dataList = DataUtils.getSubjectTwoList();

        ListView listView = (ListView) mainPage.findViewById(R.id.list_view);
        MyListAdapter adapter = new MyListAdapter(this, dataList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, WebActivity.class);
                intent.putExtra(WebActivity.INTENT_TITLE, dataList.get(position).key);
                intent.putExtra(WebActivity.INTENT_URL, "file:///android_asset/" + dataList.get(position).value);
                intent.putExtra(WebActivity.INTENT_SHOW_TOOL_BAR, false);
                intent.putExtra(WebActivity.INTENT_SHOW_AD, true);
                startActivity(intent);
            }
        });

        mainPage.findViewById(R.id.image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the other app if its package is installed, and otherwise opens a site
                // through MiscUtils.goToSite.
                if (checkPackageInstalled(MainActivity.this, "com.zenranix.jiakao.android")) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage("com.zenranix.jiakao.android");
                    startActivity(intent);
                } else {
                    MiscUtils.goToSite(MainActivity.this, "http://m.exam-guide.example");
                }
            }
        });

        findViewById(R.id.main_header_btn_panel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening More clears the tips flag, persists it and swaps the header icon back to
                // its normal look.
                startActivity(new Intent(MainActivity.this, More.class));

                Setting.getInstance().setShowTips(false);
                Setting.getInstance().save();
                dismissMessageIcon();
            }
        });

        showGiftBox();
    }

    /**
     * Waits 1.5 seconds on the main handler, then places the gift box into the first page's root
     * frame. It skips this if the activity is already finishing.
     */
    private void showGiftBox() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    FrameLayout root = (FrameLayout) mainPage.findViewById(R.id.first_page_root_view);
                    GiftBoxUtils.initGiftBox(main, handler, root, giftView, 2, 0, 0, Setting.getInstance().getFormInjectWhiteList());
                }
            }
        }, 1500);
    }

    /**
     * Starts message handling, then installs a listener whose callbacks open message details,
     * toggle the header red point and post notifications.
     */
    private void checkMessage() {
        MessageCenter3.getInstence().doMessage(this, handler, Setting.getInstance().getFormInjectWhiteList());
        MessageCenter3.getInstence().setListener(new MessageListener() {

            // Starts at 2000 and grows by one per notification, so each notification gets a new
            // id.
            private int notifyId = 2000;

            @Override
            public void onStartMessageActivity(String msgId) {
                Intent intent = new Intent(MainActivity.this, MessageActivity.class);
                intent.putExtra("load_message_detail", true);
                intent.putExtra("show_message_id", msgId);
                startActivity(intent);
            }

            @Override
            public void onShowMessageMark() {
                // Persists the tips flag before showing the red point, so the mark still holds
                // after a restart.
                Setting.getInstance().setShowTips(true);
                Setting.getInstance().save();
                showMessageIcon();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceiveNotificationMsg(String msgId, String msgType, String title, String shortDesc,
                                                 String content, String link) {
                // Uses the old Notification constructor and setLatestEventInfo, which is why
                // deprecation warnings are suppressed here.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = new Notification(R.drawable.app_icon, shortDesc,
                        System.currentTimeMillis());
                Intent intent = new Intent(MainActivity.this, MessageActivity.class);
                intent.putExtra("show_message", true);
                intent.putExtra("show_message_id", msgId);
                // Every call uses request code 0 with FLAG_UPDATE_CURRENT, so all notifications
                // share one PendingIntent whose extras are replaced by the latest message id.
                PendingIntent contentIntent = PendingIntent.getActivity(MainActivity.this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.defaults = Notification.DEFAULT_SOUND;
                notification.setLatestEventInfo(MainActivity.this, title, shortDesc, contentIntent);
                // Cancels every notification of this app before posting, so at most one message
                // notification is visible.
                notificationManager.cancelAll();
                notificationManager.notify(notifyId++, notification);
            }

            @Override
            public void onDismissMessageMark() {
                Setting.getInstance().setShowTips(false);
                Setting.getInstance().save();
                dismissMessageIcon();
            }
        });
    }

    public void showMessageIcon() {
        // The red-point background marks unread messages; dismissMessageIcon restores the plain
        // one.
        findViewById(R.id.main_header_btn).setBackgroundResource(R.drawable.centre_redpoint);
    }

    public void dismissMessageIcon() {
        findViewById(R.id.main_header_btn).setBackgroundResource(R.drawable.centre);
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the share action is handled, and the screenshot path is passed to Share with
            // takePhoto set.
            String action = intent.getAction();
            if ("action_callalin_share".equals(action)) {
                String screenShotPath = intent.getStringExtra("photo_path");
                Intent mIntent = new Intent(context, Share.class);
                mIntent.putExtra("share_photo_path", screenShotPath);
                mIntent.putExtra("takePhoto", true);
                startActivity(mIntent);
            }
        }
    }

    /**
     * Serves the fixed views in viewList. The page object is the view itself, so isViewFromObject
     * compares by identity.
     */
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return viewList.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(viewList.get(position));
        }
    }

    /**
     * 检查指定包名的应用是否已安装
     */
    private boolean checkPackageInstalled(Context context, String packageName) {
        // Builds a list of the names of all installed packages and tests membership. A null
        // package list yields false.
        List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(
                PackageManager.GET_ACTIVITIES);
        List<String> pName = new ArrayList<String>();
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                pName.add(pn);
            }
        }
        return pName.contains(packageName);
    }

    /**
     * Reads appmain_slideview_list from the configuration's data object, or uses the built-in
     * three-entry list when that value is empty or useDefault is true. Each entry's title and url
     * become one web page and one header tab. On any exception it calls itself with useDefault set
     * to true and returns that result.
     */
    private ArrayList<View> generateAdTagView(boolean useDefault) {
        ArrayList<View> adTagView = new ArrayList<View>();
        try {
            String appmain_slideview_list = "";
            String configuration = Setting.getInstance().getConfiguration();
            if (!useDefault && MiscUtils.isNotEmpty(configuration)) {
                JSONObject obj = new JSONObject(configuration);
                // If the configuration has no data object, this throws, and the catch below falls
                // back to the built-in list.
                appmain_slideview_list = obj.optJSONObject("data").optString("appmain_slideview_list");
                Log.i("info", "appmain_slideview_list: \n" + appmain_slideview_list);
            }
            if (MiscUtils.isEmpty(appmain_slideview_list) || useDefault) {
                appmain_slideview_list = "[{\"title\":\"有奖试驾\",\"url\":\"https://applet.mobile-maker.example/product/shijia.mobile-maker.example/index.html\"},{\"title\":\"精品推荐\",\"url\":\"https://applet.mobile-maker.example/product/tuijian.mobile-maker.example/index.html\"},{\"title\":\"车主优惠\",\"url\":\"https://applet.mobile-maker.example/product/shenghuoyouhui.mobile-maker.example/index.html\"}]";
            }
            JSONArray viewList = new JSONArray(appmain_slideview_list);
            // Sized to the number of entries, so index i lines up with web page i and pager page i
            // + 1.
            adWebErrorStates = new boolean[viewList.length()];
            for (int i = 0; i < viewList.length(); i++) {
                JSONObject json = viewList.optJSONObject(i);
                final String title = json.optString("title");
                final String url = json.optString("url");
                final View adView = View.inflate(this, R.layout.main_panel_web_view, null);
                adView.findViewById(R.id.ad_web_view_panel).setVisibility(View.GONE);
                String adWebNetFirstKey = url;
                // Defaults to true when nothing is stored for this URL.
                final boolean adWebNetFirstStates = MiscUtils.getSharepreferenceValue(SHARE_NAME, adWebNetFirstKey, true);

                WebView adWebView = (WebView) adView.findViewById(R.id.main_web_view);
                final ProgressBar progress = (ProgressBar) adView.findViewById(R.id.progress_bar);

                // Passes i so that the page's client and touch listener use its slot in
                // adWebErrorStates.
                initAdWebView(adView, adWebView, progress, url, adWebNetFirstStates, adWebNetFirstKey, i);

                // Captured as a final value for the tab's click listener.
                final int index = i;
                addTopTitle(index, title);

                adTagView.add(adView);
            }
        } catch (Exception e) {
            e.printStackTrace();
            adTagView = generateAdTagView(true);
        }
        return adTagView;
    }

    private void initAdWebView(View container, WebView adWebView, final ProgressBar progress, String url,
            boolean netFirstState, String netFirstKey, int index) {

        // Turns on HTML5 features using the stored network-first flag, and makes the background
        // transparent so the container shows through.
        ActivityUtils.enableHTML5(this, adWebView, netFirstState);
        adWebView.setBackgroundColor(0);
        addWebJS(adWebView);

        StringBuilder builder = new StringBuilder(url);
        // Appends parameters, including getVersion, to the page URL. The resulting string is used
        // for the first load, the refresh button and tap-to-reload, so all three load the same
        // address.
        CallalinUrl.buildJsonUrl(this, builder, getVersion(), false, null);

        setWebTouchListener(adWebView, index, builder.toString());

        adWebView.setWebViewClient(generateWebViewClient(container, progress, index, netFirstKey));
        adWebView.setWebChromeClient(generateWebChromeClient(progress, netFirstKey));

        initWebBottomBtn(container, adWebView, builder.toString());
        adWebView.loadUrl(builder.toString());
    }

    /**
     * Adds one tab to the header panel. On the first call it also registers and sizes the static
     * first header, so allTitleView indexes match pager pages.
     */
    private void addTopTitle(final int index, String title) {
        LinearLayout headerPanel = (LinearLayout) findViewById(R.id.main_header_panel);

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int titleMainWidth = screenWidth - MiscUtils.getPxByDip(43);
        // Three tabs fill the screen width minus 43 dip. For example, if getPxByDip(43) returns
        // 129 on a 1080-pixel screen, each tab is (1080 - 129) / 3 = 317 pixels wide.
        int titleWidth = titleMainWidth / 3;

        View titleView = View.inflate(this, R.layout.main_top_title_item, null);
        TextView textView = (TextView) titleView.findViewById(R.id.main_title_text);
        textView.setText(title);

        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("info", "on click : " + index + 1);
                // Web page i sits at pager position i + 1 because position 0 is the list page.
                pager.setCurrentItem(index + 1);
            }
        });

        LayoutParams lp = new LayoutParams(titleWidth, LayoutParams.MATCH_PARENT);
        // Runs only when the list is empty, which means the first web tab is being added.
        if (MiscUtils.isEmpty(allTitleView)) {
            RelativeLayout firstTitle = (RelativeLayout) findViewById(R.id.main_header_1);
            LayoutParams parmas = firstTitle.getLayoutParams();
            parmas.width = titleWidth;

            firstTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(0);
                }
            });

            allTitleView.add(firstTitle);

        }
        allTitleView.add(titleView);

        headerPanel.addView(titleView, lp);
    }

    /**
     * Paints the tab at newPage white with a visible underline and dims the rest, then scrolls the
     * tab row.
     */
    private void refreshTitle(int newPage) {
        for (int i = 0; i < allTitleView.size(); i++) {
            TextView textView = (TextView) allTitleView.get(i).findViewById(R.id.main_title_text);
            if (i != newPage) {
                textView.setTextColor(getResources().getColor(R.color.main_panel_title_none));
                allTitleView.get(i).findViewById(R.id.main_title_line).setVisibility(View.INVISIBLE);
            } else {
                textView.setTextColor(getResources().getColor(R.color.white));
                allTitleView.get(i).findViewById(R.id.main_title_line).setVisibility(View.VISIBLE);
            }
        }
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int titleMainWidth = screenWidth - MiscUtils.getPxByDip(43);
        int titleWidth = titleMainWidth / 3;

        // Scrolls so the tab before the current one sits at the left edge. With a 317-pixel tab
        // width, page 3 scrolls to x = 634. On page 0 the target is negative, so the row scrolls
        // to its start.
        topScroll.smoothScrollTo((pager.getCurrentItem() - 1) * titleWidth, 0);
    }

    /**
     * Builds a per-page client that shows and hides the progress bar, tracks the error state for
     * slot index and routes special URL schemes.
     */
    private WebViewClient generateWebViewClient(final View container, final ProgressBar progress, final int index,
            final String netFirstKey) {
        WebViewClient client = new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (progress != null) {
                    progress.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);

                container.findViewById(R.id.progress_bar).setVisibility(View.GONE);

                // A load of the bundled error page marks the slot. The next remote load clears the
                // mark and the history, so Back cannot return to the error page.
                if (adWebErrorStates[index] && !url.contains("file:///")) {
                    adWebErrorStates[index] = false;
                    view.clearHistory();
                } else if (url.contains("file:///")) {
                    adWebErrorStates[index] = true;
                }
                // 注入自定义方法
                ActivityUtils.injectWebview(view, Setting.getInstance().getFormInjectWhiteList(), url);
            }

            // callalin links go to the URI handler, and tel links dial only when the number passes
            // isCellphone. Other non-http schemes open through ACTION_VIEW, and a failure such as
            // no matching app is only logged. http and https URLs fall through to the default
            // handling.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                boolean handle;
                if (url.startsWith("callalin")) {
                    ActivityUtils.handleCallalinUri_old1(uri, null, view, MainActivity.this, handler, null, false,
                            null, 0, null, netFirstKey, SHARE_NAME);

                    handle = true;
                } else if (url.startsWith("tel")) {
                    // The limit of two keeps everything after the first colon as the number.
                    String tel = url.split(":", 2)[1];
                    if (MiscUtils.isNotEmpty(tel) && MiscUtils.isCellphone(tel)) {
                        CallPhoneManager.getInstance().callPhone(tel, "tel");
                    }
                    handle = true;
                } else if (!url.startsWith("http")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    handle = true;
                } else {
                    handle = super.shouldOverrideUrlLoading(view, url);
                }
                return handle;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the page with the bundled error page, whose load then
                // sets the slot's error state in onPageFinished.
                view.loadUrl("file:///android_asset/data/error_page/error.htm");
            }
        };
        return client;
    }

    private WebChromeClient generateWebChromeClient(final ProgressBar progressBar, final String netFirstKey) {
        WebChromeClient chromeClient = new WebChromeClient() {

            // Kept per page and shared by the check and install calls, so an install can be
            // related to an earlier check.
            private HashMap<String, Integer> stateMap = new HashMap<String, Integer>();

            // message picks the mode and defaultValue carries a callalin URI. "invoke" handles the
            // URI on a new thread, confirms the prompt at once with an empty string, and later
            // runs a non-empty result as script. "execute" handles it on the calling thread and
            // returns the result as the prompt's value. Returning true means no prompt dialog is
            // shown.
            @Override
            public boolean onJsPrompt(final WebView view, String url, String message, String defaultValue,
                                      JsPromptResult result) {
                final Uri uri = Uri.parse(defaultValue);
                if ("invoke".equals(message)) {
                    new Thread() {
                        @Override
                        public void run() {
                            if ("callalin".equals(uri.getScheme())) {
                                final String[] result = new String[] { "" };
                                if ("/applet/check".equals(uri.getPath())) {
                                    result[0] = ActivityUtils.handleCheckInstallUri(MainActivity.this, uri, stateMap);
                                } else if ("/applet/install".equals(uri.getPath())) {
                                    ActivityUtils.handleDownloadUri(MainActivity.this, uri, stateMap, view, handler);
                                } else if ("/applet/start".equals(uri.getPath())) {
                                    ActivityUtils.handleStartUri(uri, MainActivity.this);
                                } else if ("/applet/touchCoordinate".equals(uri.getPath())) {
                                    // A missing or unreadable move parameter parses as true, which
                                    // lets the pager scroll again.
                                    canPagerScroll = MiscUtils.parseBoolean(uri.getQueryParameter("move"), true);
                                } else {
                                    CallalinProtocolData data = new CallalinProtocolData();
                                    data.activity = MainActivity.this;
                                    data.bottomWebView = view;
                                    data.formInjectWhiteList = Setting.getInstance().getFormInjectWhiteList();
                                    data.handler = handler;
                                    data.callalinUri = uri;
                                    data.netWorkFirstKey = netFirstKey;
                                    data.openNewWindow = false;
                                    data.saveShareName = SHARE_NAME;
                                    result[0] = CallalinProtocolUtils.handleCallalinUri(data);
                                }
                                // Posts to the main handler because the WebView must be driven
                                // from the UI thread. The result is dropped if it is empty or the
                                // activity is finishing.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (MiscUtils.isNotEmpty(result[0]) && !isFinishing()) {
                                            view.loadUrl("javascript:" + result[0]);
                                        }
                                    }
                                });
                            }
                        }
                    }.start();

                    // Confirms right away so the page's prompt call returns without waiting for
                    // the thread.
                    result.confirm("");

                } else if ("execute".equals(message)) {
                    String customRes = "";
                    if ("callalin".equals(uri.getScheme())) {
                        if ("/applet/check".equals(uri.getPath())) {
                            customRes = ActivityUtils.handleCheckInstallUri(MainActivity.this, uri, stateMap);
                        } else if ("/applet/install".equals(uri.getPath())) {
                            ActivityUtils.handleDownloadUri(MainActivity.this, uri, stateMap, view, handler);
                        } else if ("/applet/start".equals(uri.getPath())) {
                            ActivityUtils.handleStartUri(uri, MainActivity.this);
                        } else if ("/applet/touchCoordinate".equals(uri.getPath())) {
                            canPagerScroll = MiscUtils.parseBoolean(uri.getQueryParameter("move"), true);
                        } else {
                            CallalinProtocolData data = new CallalinProtocolData();
                            data.activity = MainActivity.this;
                            data.bottomWebView = view;
                            data.formInjectWhiteList = Setting.getInstance().getFormInjectWhiteList();
                            data.handler = handler;
                            data.callalinUri = uri;
                            data.netWorkFirstKey = netFirstKey;
                            data.openNewWindow = false;
                            data.saveShareName = SHARE_NAME;
                            customRes = CallalinProtocolUtils.handleCallalinUri(data);
                        }
                    }
                    result.confirm(customRes);
                }
                return true;
            }

            @Override
            public void onReachedMaxAppCacheSize(long requiredStorage, long quota, QuotaUpdater quotaUpdater) {
                // Grants twice the size asked for. For example, a request for 5 MB raises the
                // quota to 10 MB.
                quotaUpdater.updateQuota(requiredStorage * 2);
            }

            @Override
            public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota,
                                                long estimatedDatabaseSize, long totalQuota, QuotaUpdater quotaUpdater) {
                // Like the app cache case, the quota becomes twice the estimated database size.
                quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        };
        return chromeClient;
    }

    private void initWebBottomBtn(View container, final WebView adWebView, final String reloadUrl) {
        container.findViewById(R.id.webview_btn_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the built start URL rather than the page currently shown.
                adWebView.loadUrl(reloadUrl);
            }
        });
    }

    /**
     * Active only while the slot's error state is set; otherwise it returns false so the WebView
     * handles touches normally. In the error state it consumes every touch, and a tap reloads the
     * built URL.
     */
    private void setWebTouchListener(final WebView webView, final int index, final String reloadUrl) {
        webView.setOnTouchListener(new OnTouchListener() {
            float x;
            float y;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!adWebErrorStates[index]) {
                    return false;
                }
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = event.getX();
                    y = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float nowX = event.getX();
                    float nowY = event.getY();
                    // A tap means both axes moved less than 10 pixels. A press at (100, 200)
                    // released at (105, 195) reloads, while a release at (115, 200) does not.
                    if (Math.abs(nowX - x) < 10 && Math.abs(nowY - y) < 10) {
                        WebView web = (WebView) v;
                        web.loadUrl(reloadUrl);
                    }
                    break;
                default:
                    break;
                }
                return true;
            }
        });
    }

    private class MyPager extends ViewPager {

        public MyPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Page 0 always uses the default interception. On web pages, a cleared flag stops the
            // pager from stealing the gesture until the finger lifts.
            if (getCurrentItem() != 0) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // ACTION_UP restores scrolling before the check, so a block set by a page
                    // lasts only for the current gesture.
                    canPagerScroll = true;
                }

                if (!canPagerScroll) {
                    return false;
                }
            }
            return super.onInterceptTouchEvent(ev);
        }
    }

    private void addWebJS(WebView webView) {
        // Exposes this activity to page scripts under two names.
        webView.addJavascriptInterface(this, "callalin");
        webView.addJavascriptInterface(this, "mcwebcore");
    }

    /**
     * 为html暴露接口,判断是否联网
     */
    public boolean isOnline() {
        // Reports connectivity through MiscUtils.isConnectAvailable.
        return MiscUtils.isConnectAvailable();
    }

    public String getVersion() {
        // Fixed string that buildJsonUrl also appends to every web page URL.
        return "4.3";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Simple style keeps the default back behaviour. Otherwise, Back returns to page 0 first,
        // then shows a toast and arms willExit, and the next press exits.
        if (keyCode == KeyEvent.KEYCODE_BACK && !simpleStyle) {
            if (pager.getCurrentItem() != 0) {
                pager.setCurrentItem(0);
                return true;
            }
            if (!willExit) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                willExit = true;
                return true;
            }
            // From API 11 the activity finishes normally; on older systems the process is killed
            // instead.
            if (Build.VERSION.SDK_INT >= 11) {
                this.finish();
            } else {
                int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
