/*
 * A lazily created singleton that starts the feedback activity with the extras it reads. These are
 * application and category for the home page, an optional car list, or a reply id plus a class to
 * return to for the detail view.
 */
package cn.callalin.android.common.feedback;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * 反馈接口
 *
 */
public class FeedbackManager {
    private static FeedbackManager instance;

    private FeedbackManager() {
    }

    public static FeedbackManager getInstance() {
        if (instance == null) {
            instance = new FeedbackManager();
        }
        return instance;
    }

    public void showJiaKaoFeedBack(Context context) {
        Intent intent = new Intent(context, FeedBack.class);
        intent.putExtra(FeedBack.INTENT_FEED_BACK_CATEGORY, "yijianfankui");
        intent.putExtra(FeedBack.INTENT_FEED_BACK_APPLICATION, "jiakaobaodian");
        context.startActivity(intent);
    }

    public void showWeizhangFeedBack(Context context, ArrayList<FeedbackCarData> carList, boolean showReportError) {
        Intent intent = new Intent(context, FeedBack.class);
        // Passed as a Serializable extra, which FeedBack reads back with getSerializableExtra; a
        // null list is allowed.
        intent.putExtra(FeedBack.INTENT_CAR_LIST, carList);
        intent.putExtra(FeedBack.INTENT_FEED_BACK_APPLICATION, "weizhang");
        // showReportError true selects "yijianfankui", and false selects "weizhangbaocuo".
        if (showReportError) {
            intent.putExtra(FeedBack.INTENT_FEED_BACK_CATEGORY, "yijianfankui");
        } else {
            intent.putExtra(FeedBack.INTENT_FEED_BACK_CATEGORY, "weizhangbaocuo");
        }

        context.startActivity(intent);
    }

    public void showFeedBackDetail(Context context, String returnClassName, int replyId) {
        Intent intent = new Intent(context, FeedBack.class);
        intent.putExtra(FeedBack.INTENT_FEED_BACK_ID, replyId);
        // FeedBack starts this class only when it is the last activity in its task when leaving.
        intent.putExtra(FeedBack.INTENT_RETURN_CLASS_NAME, returnClassName);
        context.startActivity(intent);
    }

    /**
     * Travels inside an Intent, so every field must be serializable; carParams needs a
     * serializable Map implementation at runtime.
     */
    public static class FeedbackCarData implements Serializable {
        private static final long serialVersionUID = -6925602583722180263L;

        public String carNumber;
        public Map<String, String> carParams;


    }
}
