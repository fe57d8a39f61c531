package cn.callalin.android.common.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Html;

import cn.callalin.android.common.R;
import cn.callalin.android.common.activity.utils.CallalinUrl;
import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.InfoUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.util.Date;

import org.json.JSONObject;

/**
 * The start-up bookkeeping of versions (VersionInfo), the daily data-version check against
 * update_url (UpdateInfo; program updates are UpdateCenter's), and the notices of notice_url, each
 * shown once.
 */
public class UpdateManager {

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static UpdateManager instance;

	private UpdateManager() {
	}

	/**
	 * Synchronized so that two threads asking first still share one instance.
	 */
	public static synchronized UpdateManager getInstance() {
		if (instance == null) {
			instance = new UpdateManager();
		}
		return instance;
	}

	/** The channel the app was published through. */
	public static String getVr() {
		return InfoUtils.getQudao();
	}

	/** The app's version, "major.minor.build.data". */
	public String getVersionName() {
		return InfoUtils.getVersionName();
	}

	/**
	 * Records the install time and the version now running, and once every update interval asks
	 * update_url for the latest version: newer data is refreshed, and a data-only update (file size
	 * "0K") is offered first.
	 */
	public void onApplicationStart(final Activity activity, final Handler handler) {
		final VersionInfo versionInfo = new VersionInfo();
		final long now = System.currentTimeMillis();
		// A negative install time means none is recorded yet. Only the first start sets it; later
		// starts keep it.
		if (versionInfo.getInstallTime() < 0) {
			versionInfo.setInstallTime(now);
		}
		versionInfo.setStoredVersion(getVersionName());
		versionInfo.save();
		// No request is made while fewer than dayInterval days have passed since the last check.
		// For example, with an interval of 3 and a check 2 days ago, this returns. A last time of
		// 0 or less always checks.
		if (versionInfo.getLastUpdateTime() > 0
				&& now - versionInfo.getLastUpdateTime() < versionInfo.getDayInterval() * DAY) {
			return;
		}
		// The request runs off the caller's thread. Any dialog is posted back through the handler,
		// so it is shown on the handler's thread.
		new Thread() {
			@Override
			public void run() {
				try {
					final UpdateInfo info = requestUpdate();
					// The check time is saved even when the reply brings no update, so the next
					// check waits a day. When the request throws, nothing is saved and the next
					// start asks again.
					versionInfo.setLastUpdateTime(now);
					versionInfo.setLastUpdateDate(MiscUtils.format(new Date(now), "yyyy-MM-dd"));
					versionInfo.setDayInterval(info == null ? 1 : info.getUpdateInterval());
					versionInfo.save();
					if (info == null) {
						return;
					}
					// A data refresh happens without asking. The dialog is offered only when no
					// such refresh is due.
					if (info.isNeedUpdateData()) {
						CallalinConfig.refreshAllUpdateData();
					} else if (info.isNeedPopupWindow()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showDataUpdate(activity, info);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private UpdateInfo requestUpdate() throws Exception {
		StringBuilder url = new StringBuilder(CallalinConfig.getContext().getString(R.string.update_url));
		CallalinUrl.buildJsonUrl(url, "4.3", true, null);
		JSONObject json = new JSONObject(HttpUtils.httpGet(url.toString()));
		JSONObject data = json.optJSONObject("data");
		// A reply without success true or without a data object counts as no update.
		if (!json.optBoolean("success") || data == null) {
			return null;
		}
		UpdateInfo info = new UpdateInfo();
		info.version = data.optString("version");
		info.title = data.optString("title");
		info.description = data.optString("message");
		info.forceUpdate = data.optBoolean("forceupdate");
		info.fileSize = data.optString("filesize");
		JSONObject action = data.optJSONObject("action");
		JSONObject ok = action == null ? null : action.optJSONObject("ok");
		info.url = ok == null ? "" : ok.optString("clickurl");
		info.site = info.url;
		// The version becomes four numbers. Missing or non-numeric parts are 0 and parts past the
		// fourth are dropped. For example, "4.3.1" gives 4, 3, 1, 0.
		String[] parts = info.version.split("\\.");
		int[] numbers = new int[4];
		for (int i = 0; i < parts.length && i < 4; i++) {
			numbers[i] = MiscUtils.parseInt(parts[i], 0);
		}
		info.majorVersion = numbers[0];
		info.minorVersion = numbers[1];
		info.buildVersion = numbers[2];
		info.dataVersion = numbers[3];
		return info;
	}

	private void showDataUpdate(Activity activity, UpdateInfo info) {
		// The activity may have finished while the request ran; no dialog is shown on it then.
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setTitle(info.getTitle()).setMessage(info.getDescription())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CallalinConfig.refreshAllUpdateData();
					}
				}).setNegativeButton("取消", null).show();
	}

	/** Asks for a notice newer than the last one shown, and shows it once. */
	public void checkNoticeBackground(final Activity activity, final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				NoticeManager manager = NoticeManager.getInstance();
				final Notice notice = manager.checkNotice(handler);
				// A notice is skipped when there is none, it has no id, or its id is the one
				// already shown.
				if (notice == null || MiscUtils.isEmpty(notice.getNoticeId())
						|| notice.getNoticeId().equals(manager.getNoticeId())) {
					return;
				}
				// The id is saved before the dialog is posted. The notice is then never shown
				// again, even if this dialog never appears.
				manager.setNoticeId(notice.getNoticeId());
				manager.save();
				handler.post(new Runnable() {
					@Override
					public void run() {
						showNotice(activity, notice);
					}
				});
			}
		}.start();
	}

	private void showNotice(final Activity activity, final Notice notice) {
		if (activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(notice.getTitle());
		// Only the HTML type is rendered as markup; any other type is shown as plain text.
		if (notice.getNoticeType() == Notice.TYPE_HTML_TEXT) {
			builder.setMessage(Html.fromHtml(notice.getContent()));
		} else {
			builder.setMessage(notice.getContent());
		}
		// Only the URL type gets a button that opens its action URL.
		if (notice.getNoticeType() == Notice.TYPE_SHOW_URL) {
			builder.setPositiveButton("查看", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MiscUtils.goToSite(activity, notice.getActionURL());
				}
			}).setNegativeButton("取消", null);
		} else {
			builder.setPositiveButton("确定", null);
		}
		builder.show();
	}

	/** The newest notice after noticeId, or null when there is none. */
	Notice requestNotice(String noticeId, Handler handler) throws Exception {
		StringBuilder url = new StringBuilder(CallalinConfig.getContext().getString(R.string.notice_url));
		CallalinUrl.buildJsonUrl(url, "4.3", true, null);
		// The id is URL-encoded; a null id sends an empty parameter.
		url.append("&noticeId=").append(MiscUtils.safeURLEncode(noticeId, "UTF-8"));
		JSONObject json = new JSONObject(HttpUtils.httpGet(url.toString()));
		JSONObject data = json.optJSONObject("data");
		return json.optBoolean("success") && data != null ? Notice.from(data.toString()) : null;
	}
}
