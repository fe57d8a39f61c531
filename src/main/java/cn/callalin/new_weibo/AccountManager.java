/*
 * Signs a user in through a ShareSDK platform and registers the result with a login server.
 * doAuthorization asks the platform for the current user, and getAccountFromSDK copies the profile
 * from the platform's local store into an Account. doAuthorization0 then posts it to AUTH_URL on a
 * background thread. On success, the server's "data" object becomes the final Account and is
 * stored in shared preferences, keyed by AccountType value; getAccount reads it back later.
 * Failures and cancels show a toast through the caller's Handler and reach the AuthListener.
 */
package cn.callalin.new_weibo;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import cn.callalin.android.common.activity.utils.CallalinUrl;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.LogUtils;
import cn.callalin.android.common.utils.MiscUtils;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过sharesdk获取账号信息
 */
public class AccountManager {

	/**
	 * Login endpoint; doAuthorization0 appends extra query parts through CallalinUrl.buildJsonUrl
	 * before posting.
	 */
	private static final String AUTH_URL = "https://auth.sample-host.example/api/third/login.htm";

	/**
	 * Shared-preferences file holding one JSON record per AccountType.
	 */
	private static final String DB_NAME = "AccountManager.db";

	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static AccountManager manager;

	private AccountManager() {
	}

	/**
	 * Initializes ShareSDK with the given context; every platform lookup in getPlatform goes
	 * through ShareSDK.
	 */
	public static void onApplicationStart(Context context) {
		ShareSDK.initSDK(context);
	}

	public static AccountManager getInstance() {
		if (manager == null) {
			manager = new AccountManager();
		}
		return manager;
	}

	/**
	 * Each value string serves as both the preferences key in DB_NAME and the "thirdParty"
	 * parameter sent to the server.
	 */
	public enum AccountType {
		WeiXinFriend("weixin-friend"), WeiXin("weixin-quan"), Sina("sina-weibo"), QQWeibo("tenc-weibo"), QQFriend("qq-friend"), QZone(
				"qq-space");

		String value;

		public String getValue() {
			return value;
		}

		private AccountType(String value) {
			this.value = value;
		}
	}

	public class Account {

		public AccountType accountType;
		public String openId;
		public String accessToken;
		public int userId;
		public String avatar;
		public String nickName;
		public String gender;
		public String birthday;
		public String description;
		public String homePage;
		public long createTime;

		/**
		 * Fills fields from a server "data" object; openId and accountType are not read here, so
		 * callers set accountType afterwards. Missing keys become "" for strings and 0 for
		 * numbers.
		 */
		public Account(JSONObject json) {
			accessToken = json.optString("accessToken");
			userId = json.optInt("userId");
			avatar = json.optString("avatar");
			nickName = json.optString("nickname");
			gender = json.optString("gender");
			birthday = json.optString("birthday");
			description = json.optString("description");
			homePage = json.optString("homePage");
			createTime = json.optLong("createTime");
		}

		public Account() {

		}

		/**
		 * Joins type, nickname, openId, gender, avatar, birthday, description and home page with
		 * "---" for logging.
		 */
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append(accountType.value).append("---").append(nickName).append("---").append(openId).append("---").append(gender)
					.append("---").append(avatar).append("---").append(birthday).append("---").append(description).append("---")
					.append(homePage);
			return builder.toString();
		}

		/**
		 * Needs accountType set first, since its value is the key; a later save for the same type
		 * overwrites the earlier one.
		 */
		public void saveJsonData(JSONObject json) {
			MiscUtils.setSharedPreferenceValue(DB_NAME, accountType.value, json.toString());
		}
	}

	/**
	 * 获取授权信息
	 */
	public Account getAccount(Context context, AccountType accountType) {
		// An empty default means nothing is stored yet, so null is returned.
		String value = MiscUtils.getSharepreferenceValue(DB_NAME, accountType.value, "");
		Account account = null;
		if (MiscUtils.isNotEmpty(value)) {
			try {
				account = new Account(new JSONObject(value));
				account.accountType = accountType;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return account;
	}

	/**
	 * 执行授权操作,如果失败会在UI线程上提示
	 */
	public void doAuthorization(final Context context, final Handler handler, final AccountType type, final AuthListener listener) {
		// The listener is set before showUser so every outcome of this request reaches it;
		// callbacks arrive on whatever thread the SDK uses, so UI messages go through handler.
		Platform authenticater = getPlatform(context, type);
		authenticater.setPlatformActionListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				t.printStackTrace();
				// Drops the platform's stored authorization, so the next attempt starts a fresh
				// login.
				platform.removeAccount();
				showMessage(context, handler, "登陆失败，请稍后再试！");
				listener.onError();
			}

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				// Reads the profile the SDK has just stored; null means the platform is not valid
				// or has no user id.
				Account account = getAccountFromSDK(context, type);
				if (account == null) {
					listener.onError();
				} else {
					doAuthorization0(account, listener);
				}
			}

			@Override
			public void onCancel(Platform platform, int action) {
				showMessage(context, handler, "登陆取消！");
				listener.onCancel();
			}
		});
		// Passing null asks for the signed-in user's own profile.
		authenticater.showUser(null);
	}

	/**
	 * Runs the network call on a new thread; listener callbacks from here fire on that thread, not
	 * on the UI thread.
	 */
	private void doAuthorization0(final Account account, final AuthListener listener) {
		new Thread() {
			@Override
			public void run() {
				List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>();
				values.add(new BasicNameValuePair("thirdParty", account.accountType.value));
				values.add(new BasicNameValuePair("openId", account.openId));
				values.add(new BasicNameValuePair("nickname", account.nickName));
				values.add(new BasicNameValuePair("avatar", account.avatar));
				values.add(new BasicNameValuePair("description", account.description));
				values.add(new BasicNameValuePair("homePage", account.homePage));
				values.add(new BasicNameValuePair("birthday", account.birthday));
				// Gender is sent only for "m" or "f", mapped to "Male" or "Female"; any other
				// value, including null, leaves the parameter out.
				if ("m".equals(account.gender)) {
					values.add(new BasicNameValuePair("gender", "Male"));
				} else if ("f".equals(account.gender)) {
					values.add(new BasicNameValuePair("gender", "Female"));
				}

				try {
					StringBuilder builder = new StringBuilder(AUTH_URL);
					CallalinUrl.buildJsonUrl(builder, "4.3", true, null);
					String result = HttpUtils.httpPost(builder.toString(), values);
					JSONObject json = new JSONObject(result);
					boolean on = json.optBoolean("success");
					if (on) {
						// If "data" is absent, optJSONObject yields null and the Account
						// constructor throws, so the catch reports onError.
						json = json.optJSONObject("data");
						Account mAccount = new Account(json);
						// The server's account replaces the SDK one; only the type is carried
						// over, and openId stays unset.
						mAccount.accountType = account.accountType;
						mAccount.saveJsonData(json);
						listener.onComplete(mAccount);
					} else {
						listener.onError();
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.onError();
				}
			}
		}.start();
	}

	public interface AuthListener {
		void onComplete(Account account);

		void onError();

		void onCancel();
	}

	/**
	 * Returns null unless the platform holds a valid authorization with a non-empty user id; the
	 * user id becomes openId.
	 */
	private Account getAccountFromSDK(Context context, AccountType type) {
		Platform plat = getPlatform(context, type);
		Account account = null;

		if (plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (MiscUtils.isNotEmpty(userId)) {
				account = new Account();
				account.accountType = type;
				account.openId = userId;
				account.avatar = plat.getDb().getUserIcon();
				account.gender = plat.getDb().getUserGender();
				account.nickName = plat.getDb().getUserName();
				account.birthday = plat.getDb().get("birthday");
				account.description = plat.getDb().get("description");
				// Home page comes from the SDK's "snsUserUrl" entry.
				account.homePage = plat.getDb().get("snsUserUrl");
				LogUtils.i("info", account.toString());
			}
		}
		return account;
	}

	/**
	 * Toasts must run on the handler's thread because SDK callbacks may arrive on another thread.
	 */
	private void showMessage(final Context context, Handler handler, final String msg) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Maps each AccountType to its ShareSDK platform; each call asks ShareSDK for the platform
	 * again.
	 */
	private Platform getPlatform(Context context, AccountType type) {
		Platform plat = null;
		switch (type) {
		case QZone:
			plat = ShareSDK.getPlatform(context, QZone.NAME);
			break;
		case QQFriend:
			plat = ShareSDK.getPlatform(context, QQ.NAME);
			break;
		case QQWeibo:
			plat = ShareSDK.getPlatform(context, TencentWeibo.NAME);
			break;
		case Sina:
			plat = ShareSDK.getPlatform(context, SinaWeibo.NAME);
			break;
		case WeiXin:
			plat = ShareSDK.getPlatform(context, Wechat.NAME);
			break;
		case WeiXinFriend:
			plat = ShareSDK.getPlatform(context, WechatMoments.NAME);
			break;
		}
		return plat;
	}

	/**
	 * Listener that only logs results; on error it also removes the platform's stored
	 * authorization.
	 */
	private class AccountListener implements PlatformActionListener {

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			Log.i("info", "error: " + action);
			t.printStackTrace();
			platform.removeAccount();
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> map) {
			Log.i("info", "onComplete: " + platform.getName() + "----" + action);
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				Log.i("info", entry.getKey());
				Log.i("info", entry.getValue() + "");
			}
		}

		@Override
		public void onCancel(Platform platform, int action) {
			Log.i("info", "error: onCancel");
		}
	}
}
