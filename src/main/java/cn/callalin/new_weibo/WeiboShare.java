/*
 * Starts WeiboActivity from the application context to share text and an optional image to the
 * given account type, passing them as intent extras without the bind flag, so the activity shares
 * instead of binding.
 */
package cn.callalin.new_weibo;

import android.app.Activity;
import android.content.Intent;

import cn.callalin.android.common.config.CallalinConfig;

public class WeiboShare {

    /**
     * 分享微博
     *
     * @param weiboType
     *            微博类型
     * @param weiboContent
     *            微博内容
     * @param shareImage
     *            微博图片，可以为空
     */
    public static void ShareWeibo(String weiboType, String weiboContent, byte[] shareImage) {

        Intent intent = new Intent(CallalinConfig.getContext(), WeiboActivity.class);
        intent.putExtra(WeiboActivity.INTENT_SHARE_CONTENT, weiboContent);
        intent.putExtra(WeiboActivity.INTENT_BLOG_TYPE, weiboType);
        intent.putExtra(WeiboActivity.INTENT_SHARE_IMAGE, shareImage);
        // Required because the start uses the application context rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CallalinConfig.getContext().startActivity(intent);
    }

    /**
     * 绑定微博，暂未实现
     *
     * @param ac
     *            调用方 Activity
     */
    public static void BindWeibo(Activity ac) {
    }
}
