/*
 * Builds the query or fragment text that tags a URL with this app's and device's details, for
 * either a server API call or a page loaded in a WebView. Both paths start from the same map of
 * device, app, network, screen and location values gathered in createStandardParams. The API path
 * writes each value as its own key=value pair after a "?", while the WebView path packs the whole
 * map into one URL-encoded JSON value named _appinfo after a "#". An optional JSON config is
 * URL-encoded and appended as _config in both cases.
 */
package cn.callalin.android.common.activity.utils;

import android.app.Activity;
import android.location.Location;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.callalin.android.common.config.LocationUtils;
import cn.callalin.android.common.config.CallalinConfig;
import cn.callalin.android.common.identity.IdentityManager;
import cn.callalin.android.common.utils.DataUtils;
import cn.callalin.android.common.utils.InfoUtils;
import cn.callalin.android.common.utils.MiscUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CallalinUrl {

    private static String buildApiUrlPart(String webViewVersion, JSONObject config) {
        StringBuilder builder = new StringBuilder();
        // Pairs come out in HashMap order, which is not the insertion order below, so readers of
        // the query must go by key name.
        HashMap<String, String> params = createStandardParams(webViewVersion);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // Drops the trailing "&"; the map always holds at least _platform, so there is one to
        // drop.
        builder.deleteCharAt(builder.length() - 1);
        if (config != null) {
            builder.append("&_config=").append(
                    MiscUtils.safeURLEncode(config.toString(), "UTF-8"));
        }
        return builder.toString();
    }

    private static String buildWebViewUrlPart(String webViewVersion, JSONObject config) {
        StringBuilder builder = new StringBuilder();
        // Here the values are URL-encoded once inside createStandardParams and then the whole JSON
        // text is encoded again.
        JSONObject appInfo = new JSONObject(createStandardParams(webViewVersion));
        builder.append("_appinfo=").append(MiscUtils.safeURLEncode(appInfo.toString(), "UTF-8"));
        if (config != null) {
            builder.append("&_config=").append(MiscUtils.safeURLEncode(config.toString(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * Ignores the Activity and delegates to the overload below.
     */
    public static void buildJsonUrl(Activity context, StringBuilder builder,
                                    String webViewVersion, boolean isForApi, JSONObject config) {
        buildJsonUrl(builder, webViewVersion, isForApi, config);
    }

    public static void buildJsonUrl(StringBuilder builder, String webViewVersion,
                                    boolean isForApi, JSONObject config) {
        if (isForApi) {
            if (builder.indexOf("?") == -1) {
                builder.append("?");
            } else if (builder.indexOf("?") != builder.length() - 1) {
                builder.append("&");
            }
            builder.append(buildApiUrlPart(webViewVersion, config));
        } else {
            // Same separator rule as above, applied to "#" so the data goes into the fragment.
            if (builder.indexOf("#") == -1) {
                builder.append("#");
            } else if (builder.indexOf("#") != builder.length() - 1) {
                builder.append("&");
            }
            builder.append(buildWebViewUrlPart(webViewVersion, config));
        }
    }

    private static HashMap<String, String> createStandardParams(String _webviewVersion) {
        HashMap<String, String> params = new HashMap<String, String>();
        String _vendor = MiscUtils.safeURLEncode(InfoUtils.getQudao(), "UTF-8");
        String _renyuan = MiscUtils.safeURLEncode(InfoUtils.getRenyuan(), "UTF-8");
        String _version = MiscUtils.safeURLEncode(InfoUtils.getVersionName(), "UTF-8");
        String _imei = MiscUtils.safeURLEncode(MiscUtils.getIMEI(), "UTF-8");
        String _system = MiscUtils.safeURLEncode(InfoUtils.getSystem(), "UTF-8");
        String _device = MiscUtils.safeURLEncode(InfoUtils.getDeviceName(), "UTF-8");
        String _network = MiscUtils.safeURLEncode(InfoUtils.getNetworkName(), "UTF-8");
        // Both string resources are looked up by name and read with getString without a check on
        // the id, so the app must define them.
        int prodId = MiscUtils.getResourcesIdentifier(CallalinConfig.getContext(), "string/product");
        int catId = MiscUtils.getResourcesIdentifier(CallalinConfig.getContext(), "string/product_category");
        String _product = MiscUtils.safeURLEncode(CallalinConfig.getContext().getResources().getString(prodId), "UTF-8");
        String _productCategory = MiscUtils.safeURLEncode(CallalinConfig.getContext().getResources().getString(catId), "UTF-8");
        String _appName = MiscUtils.safeURLEncode(InfoUtils.getAppName(), "UTF-8");

        DisplayMetrics dm = DataUtils.getCurrentDisplayMetrics();
        params.put("_platform", "android");
        params.put("_appName", _appName);        //产品名称
        params.put("_product", _product);        //产品名称
        params.put("_vendor", _vendor);
        params.put("_renyuan", _renyuan);
        params.put("_version", _version);
        params.put("_system", _system);
        params.put("_manufacturer", Build.MANUFACTURER); //制造商
        params.put("_systemVersion", Build.VERSION.RELEASE); //安卓系统版本
        params.put("_device", _device);
        params.put("_imei", _imei);
        params.put("_productCategory", _productCategory);
        params.put("_operator", _network);
        params.put("_androidId", MiscUtils.safeURLEncode(IdentityManager.getAndroidId(), "UTF-8"));
        params.put("_mac", MiscUtils.safeURLEncode(IdentityManager.getMacAddress(), "UTF-8"));
        params.put("_appUser", MiscUtils.safeURLEncode(IdentityManager.getAppId(), "UTF-8"));
        params.put("_pkgName", MiscUtils.safeURLEncode(CallalinConfig.getPackageName(), "UTF-8"));
        // Screen values are raw numbers, so they go in without encoding.
        params.put("_screenDip", String.valueOf(dm.density));
        params.put("_screenWidth", String.valueOf(dm.widthPixels));     //屏幕宽度(像素)
        params.put("_screenHeight", String.valueOf(dm.heightPixels));   //屏幕高度(像素)
        params.put("_network", MiscUtils.safeURLEncode(MiscUtils.getNetworkType(), "UTF-8"));//网络类型
        // The cached located data is read without a null check, so it must exist before any URL is
        // built.
        MiscUtils.LocatedData locatedData = CallalinConfig.getCachedLocatedData();
        params.put("_cityName", MiscUtils.safeURLEncode(locatedData.getCityName(), "UTF-8"));
        params.put("_cityCode", MiscUtils.safeURLEncode(locatedData.getCityCode(), "UTF-8"));
        params.put("_launch", String.valueOf(CallalinConfig.getLaunchCount()));
        params.put("_webviewVersion", _webviewVersion);
        Location location = LocationUtils.getCachedLocation();
        // The two coordinates are added only when a cached location exists; otherwise the keys are
        // absent, not empty.
        if (location != null) {
            params.put("_longitude", String.valueOf(location.getLongitude()));
            params.put("_latitude", String.valueOf(location.getLatitude()));
        }
        return params;
    }


}
