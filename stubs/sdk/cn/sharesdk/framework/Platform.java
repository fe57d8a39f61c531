package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stand-in for ShareSDK's platform. The device here has no social apps or accounts of its own:
 * a platform is valid when its app (appPackage) is installed; share hands the content to that app
 * (ACTION_SEND); showUser reads the account the device is logged in with, the JSON of the system
 * property "stubs.sharesdk.account.<NAME>" (userId, userName, userGender, userIcon, birthday,
 * description, snsUserUrl).
 */
public abstract class Platform {

    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_FOLLOWING_USER = 6;
    public static final int ACTION_SHARE = 9;

    public static final String ACCOUNT_PROPERTY = "stubs.sharesdk.account.";

    /** What a share carries; each platform names the fields it reads. */
    public static class ShareParams {
        public String title;
        public String titleUrl;
        public String text;
        public String imagePath;
        public String site;
        public String siteUrl;
        public String url;
        public int shareType;
    }

    Context context;

    private PlatformActionListener listener;

    private final PlatformDb db = new PlatformDb();

    public abstract String getName();

    /** The package of the platform's app. */
    protected abstract String appPackage();

    public boolean isValid() {
        try {
            context.getPackageManager().getPackageInfo(appPackage(), 0);
            return true;
        } catch (Exception notInstalled) {
            return false;
        }
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void removeAccount() {
        db.clear();
    }

    /**
     * The listener is called at once on the calling thread in this stub; ShareSDK runs the action
     * in the background and reports later.
     */
    public void share(ShareParams params) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setPackage(appPackage());
        send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        send.putExtra(Intent.EXTRA_SUBJECT, params.title);
        send.putExtra(Intent.EXTRA_TEXT, params.text);
        res.put("text", params.text);
        if (params.imagePath != null && params.imagePath.length() > 0) {
            File image = new File(params.imagePath);
            if (!image.isFile()) {
                fail(ACTION_SHARE, new IllegalArgumentException("no image at " + params.imagePath));
                return;
            }
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
            res.put("imagePath", params.imagePath);
        } else {
            send.setType("text/plain");
        }
        context.startActivity(send);
        complete(ACTION_SHARE, res);
    }

    public void showUser(String account) {
        String json = System.getProperty(ACCOUNT_PROPERTY + getName());
        if (json == null) {
            fail(ACTION_USER_INFOR, new IllegalStateException("no " + getName() + " account on this device"));
            return;
        }
        HashMap<String, Object> res = new HashMap<String, Object>();
        try {
            JSONObject user = new JSONObject(json);
            for (Iterator<String> keys = user.keys(); keys.hasNext();) {
                String key = keys.next();
                db.put(key, user.getString(key));
                res.put(key, user.getString(key));
            }
        } catch (Exception e) {
            fail(ACTION_USER_INFOR, e);
            return;
        }
        complete(ACTION_USER_INFOR, res);
    }

    /**
     * Reports success without contacting the platform, unlike ShareSDK, which sends the follow
     * request.
     */
    public void followFriend(String account) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("followed", account);
        complete(ACTION_FOLLOWING_USER, res);
    }

    private void complete(int action, HashMap<String, Object> res) {
        if (listener != null) {
            listener.onComplete(this, action, res);
        }
    }

    private void fail(int action, Throwable t) {
        if (listener != null) {
            listener.onError(this, action, t);
        }
    }
}
