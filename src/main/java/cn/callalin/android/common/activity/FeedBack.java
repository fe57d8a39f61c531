/*
 * Collects a feedback message and a cellphone contact number, checks them, and posts them as a
 * form to a remote endpoint on a background thread. Drafts survive leaving the screen: onPause
 * writes both fields, cut to their caps, into a private preferences file, and initUI reads them
 * back into the edit fields on creation. On a successful post both fields are cleared before the
 * activity finishes, so the onPause that follows stores empty drafts. A failed post is reported as
 * a toast built from the exception.
 */
package cn.callalin.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.callalin.android.common.R;
import cn.callalin.android.common.utils.AnalyticUtils;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.MiscUtils;
import cn.callalin.android.common.utils.StatisticsUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedBack extends Activity {
	/**
	 * Length cap for the contact number field (link), applied both to the saved draft and to the
	 * posted value.
	 */
	public static final int MAX_FEED_BACK_TITLE = 32;
	/**
	 * Length cap for the feedback text; e.g. 250 typed characters are cut to the first 200 before
	 * saving or sending.
	 */
	public static final int MAX_FEED_BACK_CONTENT = 200;
	
	/**
	 * Name of the private SharedPreferences file holding the draft under the keys link and
	 * content.
	 */
	private static final String DB_NAME="mc_feedback.db";
	private EditText contentEdit;
	private EditText linkEdit;
	/**
	 * Created along with the activity on its thread, so runnables posted here from the worker
	 * thread run on that thread and may touch views.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back);
		initUI();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		AnalyticUtils.onResume(this);
		StatisticsUtils.getInstance().onResume(this, "意见反馈");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Blank fields are written as empty strings so they overwrite an older draft, and a
		// cleared form comes back cleared.
		SharedPreferences prefs = getSharedPreferences(DB_NAME, 
				Activity.MODE_PRIVATE);
		Editor editor = prefs.edit();
		String link = linkEdit.getText().toString();
		String content = contentEdit.getText().toString();
		if (!MiscUtils.isEmpty(link)) {
			if (link.length() > MAX_FEED_BACK_TITLE) {
				link = link.substring(0, MAX_FEED_BACK_TITLE);
			}
			editor.putString("link", link);
		} else {
			editor.putString("link", "");
		}
		if (!MiscUtils.isEmpty(content)) {
			if (content.length() > MAX_FEED_BACK_CONTENT) {
				content = content.substring(0, MAX_FEED_BACK_CONTENT);
			}
			editor.putString("content", content);
		} else {
			editor.putString("content", "");
		}
		// commit writes synchronously and returns only after the preferences are updated.
		editor.commit();
		AnalyticUtils.onPause(this);
		StatisticsUtils.getInstance().onPause(this, "意见反馈");
	}
	
	private void initUI() {
		final Button back = (Button) this.findViewById(R.id.top_back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FeedBack.this.finish();
			}
		});
		
		final Button ok = (Button) this.findViewById(R.id.top_ok);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doOK();
			}
		});
		
		contentEdit = (EditText) this.findViewById(R.id.feed_back_content);
		linkEdit = (EditText) this.findViewById(R.id.feed_back_link);
		// Number-only keyboard, because the contact must pass the cellphone check in doOK.
		linkEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		SharedPreferences prefs = getSharedPreferences(DB_NAME, 
				Activity.MODE_PRIVATE);
		// Restores the draft written by onPause; empty saved values are skipped and the fields are
		// left untouched.
		if (!MiscUtils.isEmpty(prefs.getString("link", ""))) {
			linkEdit.setText(prefs.getString("link", ""));
		}
		if (!MiscUtils.isEmpty(prefs.getString("content", ""))) {
			contentEdit.setText(prefs.getString("content", ""));
		}
	}
	
	private void showMessage(final String message) {
		MiscUtils.showMessageToast(this, message);
	}
	
	/**
	 * Called from the worker thread and hops to the UI thread through handler. Clearing both
	 * fields before finish makes the following onPause save an empty draft.
	 */
	private void doPostSucc() {
		handler.post(new Runnable(){
			public void run(){
				linkEdit.setText("");
				contentEdit.setText("");
				Toast.makeText(FeedBack.this, "反馈信息发送成功！", 0).show();
				FeedBack.this.finish();
			}
		});
	}
	
	/**
	 * Validates on the UI thread, then runs the network post off it; a blank message or a contact
	 * failing MiscUtils.isCellphone stops here with a toast, and nothing is sent.
	 */
	private void doOK() {
		final String content = this.contentEdit.getText().toString();
		final String link = this.linkEdit.getText().toString();
		if (MiscUtils.isEmpty(content)) {
			showMessage("反馈内容不能为空！");
		} else if (!MiscUtils.isCellphone(link)) {
			showMessage("请输入合法的手机号码！");
		} else {
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage("正在提交信息，请稍侯...");
			pd.show();
			Thread thread = new Thread(){
				public void run(){
					try {
						postFeedBack(content, link);
						doPostSucc();
					} catch (Exception ex) {
						ex.printStackTrace();
						showMessage(MiscUtils.getErrorMessage(ex, 
								"反馈信息发送失败，请稍侯再试！"));
					} finally {
						// Runs on success and on failure alike, so the dialog is dismissed
						// whichever way the post ends.
						pd.dismiss();	
					}
				}
			};
			thread.start();
		}
	}
	
	/**
	 * Cuts the values again because doOK passes the raw field text, not the capped draft.
	 * optBoolean yields false for a missing key, so a reply without a true success field raises
	 * IOException; a reply that is not JSON makes JSONObject throw JSONException, which doOK
	 * reports the same way.
	 */
	private final void postFeedBack(String content, String link) throws IOException, JSONException {
		if (content.length() > MAX_FEED_BACK_CONTENT) {
			content = content.substring(0, MAX_FEED_BACK_CONTENT);
		}
		if (link.length() > MAX_FEED_BACK_TITLE) {
			link = link.substring(0, MAX_FEED_BACK_TITLE);
		}
		StringBuilder url = new StringBuilder(
				"http://feedback.vendor.example/api/open/feedback/save.htm");
		MiscUtils.buildApiUrl(url, false);
		// Form fields of the POST: only content, contact, category and the application name from
		// resources carry data; the rest are sent as empty strings.
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("authToken", ""));
		list.add(new BasicNameValuePair("nickname", ""));
		list.add(new BasicNameValuePair("category", 
				"yijianfankui"));
		list.add(new BasicNameValuePair("application", 
				this.getResources().getString(R.string.feedback_application)));
		list.add(new BasicNameValuePair("dataId", ""));
		list.add(new BasicNameValuePair("content", content));
		list.add(new BasicNameValuePair("contact", link));
		list.add(new BasicNameValuePair("otherInfo", ""));
		String back = HttpUtils.httpPost(url.toString(), list);
		JSONObject obj = new JSONObject(back);
		if (!obj.optBoolean("success")) {
			throw new IOException("提交反馈信息失败，请稍侯再试！");
		}
	}
}
