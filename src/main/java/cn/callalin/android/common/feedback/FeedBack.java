/*
 * An activity that shows a feedback web page in a WebView, builds the page URL from intent extras,
 * and reloads it on every resume. Pages call back through JavaScript prompts, which go to the
 * protocol handler, and through link navigation, which is filtered for custom-scheme, phone and
 * external links. A shared hasError flag is raised when the bundled local error page finishes
 * loading. While it is up, a tap reloads the real URL, and the next real page that finishes clears
 * history. When an intent carries a feedback id, a helper also opens a detail page for that id.
 */
package cn.callalin.android.common.feedback;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.callalin.android.common.R;
import cn.callalin.android.common.activity.utils.ActivityUtils;
import cn.callalin.android.common.activity.utils.CallalinProtocolUtils;
import cn.callalin.android.common.activity.utils.CallalinProtocolUtils.CallalinProtocolData;
import cn.callalin.android.common.activity.utils.CallalinUrl;
import cn.callalin.android.common.call.CallPhoneManager;
import cn.callalin.android.common.feedback.FeedbackManager.FeedbackCarData;
import cn.callalin.android.common.utils.MiscUtils;

import java.util.List;

public class FeedBack extends Activity {
    public static final String INTENT_FEED_BACK_ID = "feedbackId";
    public static final String INTENT_FEED_BACK_CATEGORY = "feedbackCategory";
    public static final String INTENT_FEED_BACK_APPLICATION = "feedbackApplication";
    public static final String INTENT_CAR_LIST = "feedbackCarList";
    public static final String INTENT_RETURN_CLASS_NAME = "feedbackReturnClassName";

	/**
	 * The fragment already holds key=value pairs, so every later addition starts with "&".
	 */
	private static final String BASE_URL = "http://applet.vendor.example/product/feedback.vendor.example/index.html#__cordova=false&__html5=true&__version=wxcs";
	private WebView webView;
	private StringBuilder loadUrl;
    /**
     * True while the local error page is showing. It is set in onPageFinished and cleared by a tap
     * reload or by the next real page finishing.
     */
    private boolean hasError;
	/**
	 * Created with the activity on the main thread and handed to the protocol handler, including
	 * from worker threads.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html5_web_view);
        // initUI wires listeners that read loadUrl, and onResume loads it, so the URL must be
        // built first.
        initUrl();
        initUI();
        openDetailIfNeed(getIntent());
	}

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() is not replaced here, so the page URL keeps the extras from the original
        // launch; only the detail id is taken from the new intent.
        openDetailIfNeed(intent);
        super.onNewIntent(intent);
    }

    private void openDetailIfNeed(Intent intent) {
        // -1 means no id was supplied; for example, id 42 appends "&__feedbackId=42" to the base
        // address.
        int feedbackId = intent.getIntExtra(FeedBack.INTENT_FEED_BACK_ID, -1);
        if (feedbackId != -1) {
            ActivityUtils.startHTML5WebViewWithDetailPage(this, BASE_URL
                            + "&__category=yijianfankui"
                            + "&__application=jiakaobaodian"
                            + "&__feedback=detail"
                            + "&__feedbackId=" + feedbackId
                    , null);
            return;
        }
    }

	private void initUI() {
        FrameLayout mainView = (FrameLayout) this.findViewById(R.id.web_main);
        // Drops the child at index 1 of the web frame; the bottom web view made visible below is
        // the one used.
        mainView.removeViewAt(1);

        this.findViewById(R.id.web_view_bottom).setVisibility(View.VISIBLE);
        this.findViewById(R.id.html_tool_bar).setVisibility(View.GONE);
        this.findViewById(R.id.html_refresh_btn).setVisibility(View.VISIBLE);

        findViewById(R.id.top_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doButtonLeft();
            }
        });
        findViewById(R.id.html_refresh_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh reloads the built URL rather than the current page, so any navigation
                // inside the site is lost.
                webView.loadUrl(loadUrl.toString());
            }
        });
        ((TextView) findViewById(R.id.top_title)).setText("意见反馈");
		initWebView();
	}

    private void initUrl() {
        String category = getIntent().getStringExtra(INTENT_FEED_BACK_CATEGORY);
        String application = getIntent().getStringExtra(INTENT_FEED_BACK_APPLICATION);
        // An unchecked cast that yields null when no car list was sent, as with the driving-test
        // entry point.
        List<FeedbackCarData> carList = (List<FeedbackCarData>) getIntent().getSerializableExtra(INTENT_CAR_LIST);

        loadUrl = new StringBuilder(BASE_URL);
        // Missing extras are appended as the text "null", for example "&category=null", because
        // StringBuilder.append prints null that way.
        loadUrl.append("&__feedback=home")
                .append("&application=").append(application)
                .append("&category=").append(category)
        ;
        buildUrlWithCarList(loadUrl, carList);
        // CallalinUrl adds further parameters, using the fixed version returned by getVersion.
        CallalinUrl.buildJsonUrl(loadUrl, getVersion(), false, null);
    }

    private void buildUrlWithCarList(StringBuilder url, List<FeedbackCarData> list) {
    }

    @Override
	protected void onResume() {
		// Runs on every resume, including the first one after onCreate, so returning to the
		// activity resets the page.
		webView.loadUrl(loadUrl.toString());
		super.onResume();
	}

	private void initWebView() {
		webView = (WebView) findViewById(R.id.web_view_bottom);
		ActivityUtils.enableHTML5(this, webView, true);
		setOntouchLinstener();
		setWebviewClient();
		setWebChromeClient();
		addWebJS();
	}

    /**
     * 判断是否在线
     */
    public boolean isOnline(){
        return MiscUtils.isConnectAvailable();
    }

    /**
     * 获取版本号
     */
    public String getVersion(){
        // A fixed version string, reported to page scripts and used when building the load URL.
        return "4.3";
    }

    private void addWebJS() {
		// Exposes this activity under two names, so page scripts can reach its public methods,
		// such as isOnline and getVersion, through either one.
		webView.addJavascriptInterface(this, "callalin");
		webView.addJavascriptInterface(this, "mcwebcore");
	}


	/**
	 * 设置点击webview，在error情况下
	 */
	private void setOntouchLinstener() {
		webView.setOnTouchListener(new OnTouchListener() {
			float x, y;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
                // Outside the error state, touches pass through to the web view unchanged.
                if (!hasError) {
                    return false;
                }
				// ACTION_DOWN records the start point, and ACTION_UP reloads only if the finger
				// moved less than 10 pixels on each axis. For example, down at (100,200) and up at
				// (105,207) counts as a tap, while scrolling the error page does not trigger a
				// reload.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					x = event.getX();
					y = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					float adjustX = event.getX();
					float adjustY = event.getY();
					if (Math.abs(adjustX - x) < 10 && Math.abs(adjustY - y) < 10) {
						WebView web = (WebView) v;
						web.loadUrl(loadUrl.toString());
						hasError = false;
					}
					break;
				}
				// Consuming every event in the error state keeps the error page itself from
				// reacting to touches.
				return true;
			}
		});
	}

	private void setWebChromeClient() {
		webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, final JsPromptResult promptResult) {
                final WebView bottomWebView = view;
                final Uri uri = Uri.parse(defaultValue);
                // "invoke" prompts run the handler on a new thread and confirm immediately with
                // null, so the page gets no result and is not blocked. Other prompts run on the
                // calling thread and return the handler's string.
                if ("invoke".equals(message)) {
                    //是叫起APP, 默认不关闭页面
                    new Thread() {
                        @Override
                        public void run() {
                            CallalinProtocolData data = new CallalinProtocolData();
                            data.activity = FeedBack.this;
                            data.bottomWebView = bottomWebView;
                            data.handler = handler;
                            data.callalinUri = uri;
                            data.openNewWindow = false;
                            CallalinProtocolUtils.handleCallalinUri(data);
                        }
                    }.start();

                    promptResult.confirm(null);
                } else {
                    CallalinProtocolData data = new CallalinProtocolData();
                    data.activity = FeedBack.this;
                    data.bottomWebView = bottomWebView;
                    data.handler = handler;
                    data.callalinUri = uri;
                    data.openNewWindow = false;

                    String result = CallalinProtocolUtils.handleCallalinUri(data);
                    promptResult.confirm(result);
                }

                // Returning true tells the WebView the prompt was handled, so no dialog is shown.
                return true;
            }
        });
	}

	// 设置WebViewClient，处理页面加载错误和链接跳转
	private void setWebviewClient() {
		webView.setWebViewClient(new WebViewClient() {

			// 页面加载error,在这个回调中，不在onPageFinish中，而且onPageFinish调用不止一次
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.i("info", failingUrl + "----" + description);
				// Replaces the failed page with the bundled error page; its file URL is what
				// onPageFinished uses to raise hasError.
				view.loadUrl("file:///android_asset/activity/new_error_page/error.htm");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
                // Clearing history on the first real page after an error means back navigation
                // cannot land on the error page.
                if (hasError && !url.contains("file:///")) {
                    // 页面出现问题，再次setting url导致页面错误加载出现历史网页加载不出的情况
                    // 内部白屏现象，由于加载了非正常页面导致
                    hasError = false;
                    view.clearHistory();
                } else if (url.contains("file:///")) {
                    // 页面有问题了
                    hasError = true;
                }
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 需要这样process,这样才能正确处理中文
				Uri uri = Uri.parse(MiscUtils.safeURLDecode(url, "UTF-8"));
				// Links with the callalin scheme are consumed here and never loaded.
				if (uri.getScheme().equals("callalin")) {
					return true;
				} else if (url.startsWith("tel")) {
					// The text after the first colon is the number; only numbers that pass the
					// cellphone check are dialled, but the link is consumed either way.
					String phoneNumber = url.split(":", 2)[1];
					if (MiscUtils.isNotEmpty(phoneNumber)
							&& MiscUtils.isCellphone(phoneNumber)) {
						CallPhoneManager.getInstance().callPhone(phoneNumber, "tel");
					}
					return true;
				} else if (url.startsWith("http")
						|| url.startsWith("file:")) {
					// http and file links load inside the web view itself.
					return super.shouldOverrideUrlLoading(view, url);
				} else {
					try {
						// Any other scheme is handed to the system; if no app handles it, the
						// exception is caught and the link is still consumed.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			}
		});
	}

	protected void doButtonLeft() {
        String returnClassName = getIntent().getStringExtra(INTENT_RETURN_CLASS_NAME);
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Looks only at the top task. If this activity is its only member, the return class is
        // started so that something remains after finish. A missing or unknown class name is
        // caught, and the activity simply finishes.
        RunningTaskInfo info = am.getRunningTasks(1).get(0);
        if (info.numActivities == 1) {
            try {
                startActivity(new Intent(this, Class.forName(returnClassName)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		finish();    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back is consumed on both down and up but acts only on down, so one press finishes the
		// activity once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
				doButtonLeft();	
			}	
        } else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
