package com.baidu.location;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the Baidu location SDK's client. The device here has no location service: its
 * position is the system property "stubs.location" ("latitude,longitude", a point in Beijing when
 * unset). A request made after start() is answered to the listeners, on the requesting thread, in
 * the JSON form of the SDK (error code 161 for a fix, point x = longitude, y = latitude).
 */
public class LocationClient {

    public static final String POSITION_PROPERTY = "stubs.location";

    private static final String DEFAULT_POSITION = "39.9042,116.4074";

    private final List<ReceiveListener> listeners = new ArrayList<ReceiveListener>();

    private volatile boolean started;

    private String coorType = "gcj02";

    public LocationClient(Context context) {
    }

    public void setServiceMode(LocServiceMode mode) {
    }

    public void openGPS() {
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public synchronized void addRecerveListener(ReceiveListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /** 0 when the request is taken (and answered), 1 while the client is not started. */
    public int getLocation() {
        if (!started) {
            return 1;
        }
        String response = answer();
        List<ReceiveListener> toTell;
        synchronized (this) {
            toTell = new ArrayList<ReceiveListener>(listeners);
        }
        for (ReceiveListener listener : toTell) {
            listener.onReceive(response);
        }
        return 0;
    }

    private String answer() {
        String[] position = System.getProperty(POSITION_PROPERTY, DEFAULT_POSITION).split(",");
        try {
            JSONObject result = new JSONObject();
            result.put("error", "161");
            result.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            JSONObject point = new JSONObject();
            // The point is never converted: the coordinate type shows only in the address text,
            // unlike the SDK, which gives coordinates in the type asked for.
            point.put("x", position[1].trim());
            point.put("y", position[0].trim());
            JSONObject addr = new JSONObject();
            addr.put("detail", position[0].trim() + "," + position[1].trim() + " (" + coorType + ")");
            JSONObject content = new JSONObject();
            content.put("point", point);
            content.put("radius", "30.0");
            content.put("addr", addr);
            JSONObject response = new JSONObject();
            response.put("result", result);
            response.put("content", content);
            return response.toString();
        } catch (Exception e) {
            return "InternetException";
        }
    }
}
