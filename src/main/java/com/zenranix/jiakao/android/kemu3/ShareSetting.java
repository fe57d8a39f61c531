package com.zenranix.jiakao.android.kemu3;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.callalin.new_weibo.AccountManager;
import cn.callalin.new_weibo.AccountManager.Account;
import cn.callalin.new_weibo.AccountManager.AccountType;

/**
 * The sharing accounts: one row per platform, showing the account it is bound to; a tap on an
 * unbound row logs in through that platform.
 */
public class ShareSetting extends BaseActivity {

	/**
	 * TYPES and NAMES pair by index and must keep the same length and order.
	 */
	private static final AccountType[] TYPES = { AccountType.Sina, AccountType.QQWeibo, AccountType.QZone,
			AccountType.QQFriend, AccountType.WeiXin, AccountType.WeiXinFriend };
	private static final String[] NAMES = { "新浪微博", "腾讯微博", "QQ空间", "QQ", "微信", "微信朋友圈" };

	private ViewGroup list;

	@Override
	protected int getLayoutId() {
		return R.layout.share_setting;
	}

	@Override
	protected void onViewLoad(Bundle savedInstanceState, View view) {
		super.onViewLoad(savedInstanceState, view);
		setTopTitle("分享设置");
		btnRight.setVisibility(View.GONE);
		list = (ViewGroup) view.findViewById(R.id.share_setting_list);
		// Rows are added in TYPES order, so refresh() can take child i of the list as the row of
		// TYPES[i].
		for (int i = 0; i < TYPES.length; i++) {
			View row = View.inflate(this, R.layout.share_setting_item, null);
			((TextView) row.findViewById(R.id.share_setting_name)).setText(NAMES[i]);
			final AccountType type = TYPES[i];
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bind(type);
				}
			});
			list.addView(row);
		}
		refresh();
	}

	private void refresh() {
		for (int i = 0; i < TYPES.length; i++) {
			Account account = AccountManager.getInstance().getAccount(this, TYPES[i]);
			((TextView) list.getChildAt(i).findViewById(R.id.share_setting_account))
					.setText(account == null ? "未绑定" : account.nickName);
		}
	}

	private void bind(AccountType type) {
		// A tap on a row that already has an account does nothing.
		if (AccountManager.getInstance().getAccount(this, type) != null) {
			return;
		}
		AccountManager.getInstance().doAuthorization(this, handler, type, new AccountManager.AuthListener() {
			@Override
			public void onComplete(Account account) {
				// refresh() touches views, so it runs through the handler whatever thread the
				// callback comes on.
				handler.post(new Runnable() {
					@Override
					public void run() {
						refresh();
						showMessage("绑定成功！");
					}
				});
			}

			@Override
			public void onError() {
			}

			@Override
			public void onCancel() {
			}
		});
	}
}
