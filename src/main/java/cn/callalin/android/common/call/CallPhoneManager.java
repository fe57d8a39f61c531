/*
 * Keeps a table of event names to phone numbers, places calls, and reports each call to a server
 * through a local file of pending request URLs. update fetches numbers for the given events from
 * the gateway into SharedPreferences, and getPhone reads them back, falling back to defaults set
 * with initDefaultPhone. callPhone starts the call, then on a background thread first resends the
 * pending lines and then appends a line for this call. A line leaves the file only after the
 * server answers "ok". The read-write lock guards every read-modify-write of that file.
 */
package cn.callalin.android.common.call;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.HttpUtils;
import cn.callalin.android.common.utils.LogUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallPhoneManager {

    private static final String TAG = "CallPhoneLog";

    /**
     * Event names are appended right after the trailing "event=" by update.
     */
    public static final String PHONE_URL = "http://phone-gateway.example/gateway?action=phone&version=2&event=";

    private static final String PHONE_PREFS = "phonePrefs";

    /**
     * File holding one pending call-report URL per line.
     */
    private static final String FAILED_RECORDS = "failedRecords.txt";

    /**
     * Fallback numbers per event key, used by getPhone when nothing is stored.
     */
    private static Map<String, String> defaultValue = new HashMap<String, String>();

    private static CallPhoneManager instance = new CallPhoneManager();

    /**
     * Guards the pending-record file shared by the threads started from update and callPhone.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public static void initDefaultPhone(String key, String defaultPhone) {
        defaultValue.put(key, defaultPhone);
    }

    public static CallPhoneManager getInstance() {
        return instance;
    }

    public void update(final String... event) {
        new Thread() {
            @Override
            public void run() {
                // Joins the events with commas: update("a", "b") requests "...&event=a,b".
                StringBuilder sb = new StringBuilder(CallPhoneManager.PHONE_URL);
                for (String name : event) {
                    sb.append(name).append(",");
                }
                sb.deleteCharAt(sb.length() - 1);
                String url = sb.toString();
                SharedPreferences share = getPreferences();
                SharedPreferences.Editor edit = share.edit();
                try {
                    String result = HttpUtils.httpGet(url);
                    JSONObject jobj = new JSONObject(result);
                    boolean succ = jobj.optBoolean("result");
                    if (succ) {
                        JSONArray arrays = jobj.getJSONArray("data");
                        for (int i = 0; i < arrays.length(); i++) {
                            JSONObject item = arrays.getJSONObject(i);
                            // Each returned item stores its number under its event name, replacing
                            // any earlier value.
                            edit.putString(item.getString("event"), item.getString("number"));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Commits whatever was put before a failure, then flushes pending records on
                    // this same thread.
                    edit.commit();
                    sendFailedNumberToServer(false);
                }
            }
        }.start();
    }

    public String getPhone(String key) {
        SharedPreferences share = getPreferences();
        // A stored number wins; otherwise the default for the key, or null when none was set.
        return share.getString(key, defaultValue.get(key));
    }

    /**
     * 拨打电话
     *
     * @param number a tel number.
     * @param event  拨打电话点击事件定位时填写.
     */
    public void callPhone(String number, String event) {
        LogUtils.i(TAG, "--------------Number" + number + ", event=" + event + "--------------------");
        if (MiscUtils.isEmpty(number)) {
            LogUtils.i(TAG, "phone number is empty!");
            return;
        }
        try {
            // Places the call directly; if starting it throws, the catch opens the dialer with the
            // number filled in instead.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
            // Required because the context from CallalinConfig need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CallalinConfig.getContext().startActivity(intent);
        } catch (Exception ex) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CallalinConfig.getContext().startActivity(intent);
        } finally {
            // Runs even if the dialer fallback throws, so each non-empty number is still recorded.
            doCallPhone(number, event);
        }
    }

    private void doCallPhone(final String number, final String event) {
        new Thread() {
            @Override
            public void run() {
                // The URL is built before the flush so its call time is as close as possible to
                // when the call started.
                String url = buildUrl(number, event);
                try {
                    sendFailedNumberToServer(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The new record is only written after the flush, so it is sent on a later
                    // flush, not this one.
                    insertCallRecord(url);
                }
            }
        }.start();
    }

    /**
     * With true the send runs on a new thread; with false it blocks the caller, which is why
     * callers here already run off the main thread.
     */
    private void sendFailedNumberToServer(boolean isCreateThread) {
        final List<String> records = readCallRecordList();
        if (MiscUtils.isEmpty(records)) {
            return;
        }
        if (isCreateThread) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    doSendCallRecordList(records);
                }
            });
            thread.start();
        } else {
            doSendCallRecordList(records);
        }
    }

    private void doSendCallRecordList(List<String> records) {
        for (String url : records) {
            try {
                String back = HttpUtils.httpGet(url);
                Log.i(TAG, back + "," + url);
                // Any other reply, or an IOException, leaves the line in the file for the next
                // flush.
                if ("ok".equalsIgnoreCase(back)) {
                    deleteCallRecord(url);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private List<String> readCallRecordList() {
        lock.readLock().lock();
        try {
            // Reads the file under the read lock and returns its lines, first completing any line
            // that still lacks a duration.
            File file = DataUtils.createIfNotExistsOnPhone(FAILED_RECORDS);
            List<String> lineList = DataUtils.readContentByLine(
                    DataUtils.readFile(file));
            List<String> result = new ArrayList<String>();
            boolean needUpdate = false;
            for (String text : lineList) {
                try {
                    Uri uri = Uri.parse(text);
                    // Records without a call duration get it looked up and appended once
                    if (uri.getQueryParameter("elapsed") == null && uri.getQueryParameter("fucktime") != null) {
                        needUpdate = true;
                        String number = uri.getQueryParameter("phone");
                        long fucktime = Long.parseLong(uri.getQueryParameter("fucktime"));
                        // Looks for the call log entry within a 10000 ms window around the stored
                        // start time.
                        long waitTime = 10 * 1000;
                        long duration = MiscUtils.getCallRecordDuration(number, fucktime, waitTime);
                        text += "&elapsed=" + duration;
                    }
                } catch (Exception ex) {
                    // A line that fails to parse or look up is still kept unchanged.
                    ex.printStackTrace();
                }
                result.add(text);
            }
            if (needUpdate) {
                // Rewrites the file once so the appended durations persist and the lines sent
                // later match the stored ones for deleteCallRecord.
                saveAllCallRecords(file, result);
            }
            return result;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Read-modify-write under the write lock so a concurrent delete cannot drop the new line.
     */
    private void insertCallRecord(String url) {
        lock.writeLock().lock();
        try {
            File file = DataUtils.createIfNotExistsOnPhone(FAILED_RECORDS);
            List<String> records = DataUtils.readContentByLine(
                    DataUtils.readFile(file));
            records.add(url);
            saveAllCallRecords(file, records);
        } finally {
            lock.writeLock().unlock();
        }
    }

    private void deleteCallRecord(String url) {
        lock.writeLock().lock();
        try {
            File file = DataUtils.createIfNotExistsOnPhone(FAILED_RECORDS);
            List<String> records = DataUtils.readContentByLine(
                    DataUtils.readFile(file));
            // Removes only the first line equal to the sent URL, so an exact duplicate stays for
            // another send.
            records.remove(url);
            saveAllCallRecords(file, records);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Joins records with "\n" and no trailing newline; an empty list writes an empty file.
     */
    private static void saveAllCallRecords(File file, List<String> records) {
        StringBuilder sb = new StringBuilder();
        for (String record : records) {
            sb.append(record).append("\n");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        DataUtils.saveToFile(sb.toString(), file);
    }

    private static String buildUrl(String number, String event) {
        StringBuilder builder = new StringBuilder();
        builder.append("http://call-service.example/callphone.ashx").
                append("?event=").
                append(event);
        Date now = new Date();
        MiscUtils.buildApiUrl(builder, false);
        // Strips dashes: "010-1234" becomes "0101234"; an empty or null number passes through as
        // is.
        String cleanNumber = MiscUtils.isNotEmpty(number) ? number.replace("-", "") : number;
        builder.append("&phone=").append(MiscUtils.safeURLEncode(cleanNumber, "utf8"));
        // The pattern carries "%20" between date and time, so the value goes into the query
        // without further encoding.
        builder.append("&calltime=").append(MiscUtils.format(now, "yyyy-MM-dd%20HH:mm:ss"));
        // Same instant as calltime in epoch milliseconds; readCallRecordList parses it to look up
        // the call duration.
        builder.append("&fucktime=").append(now.getTime());
        return builder.toString();
    }

    private static SharedPreferences getPreferences() {
        return CallalinConfig.getContext().getSharedPreferences(PHONE_PREFS, Context.MODE_PRIVATE);
    }

}
