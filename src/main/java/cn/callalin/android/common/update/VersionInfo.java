/*
 * Holds update bookkeeping (check interval, install and last-update times, stored versions,
 * forced-update prompt texts and type, a config file name and p) saved in a private
 * SharedPreferences file. The constructor assigns starting values and then calls init(), which
 * overwrites every field from the file, so a new instance shows what the last save() wrote. save()
 * writes all fourteen fields in one commit, and setters change memory only until it is called.
 * CallalinConfig must already hold a context before either method runs.
 */
package cn.callalin.android.common.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import cn.callalin.android.common.config.CallalinConfig;

/**
 * 版本信息
 */
public class VersionInfo {

    /**
     * 强制更新数据
     */
    public static final int FORCE_UPDATE_DATA = 1;

    /**
     * 强制更新程序
     */
    public static final int FORCE_UPDATE_PROGRAM = 2;

    /**
     * SharedPreference名称
     */
    private static final String PREF_NAME = "update.db";

    /**
     * 更新间隔（天数）
     */
    int dayInterval;

    /**
     * 安装日期
     */
    long installTime;

    /**
     * 更新日期
     */
    String lastUpdateDate;

    /**
     * 上次更新时间戳
     */
    long lastUpdateTime;

    /**
     * 已存储版本号
     */
    String storedVersion;

    /**
     * 是否是强制升级
     */
    boolean forceUpdate;

    /**
     * 强制升级的title
     */
    String forceTitle;

    /**
     * 强制升级的内容
     */
    String forceContent;

    /**
     * 强制升级的地址
     */
    String forceURL;

    /**
     * 内部版本号
     */
    int versionCode;

    /**
     * 要提示强制升级的版本号
     */
    String toStoredVersion;

    /**
     * 强制更新类型，1更新数据，2更新程序
     */
    int forceUpdateType;

    /**
     * 更新配置文件
     */
    String updateConfigFile = "";

    /**
     * P
     */
    String p = "";

    /**
     * init() runs last, so the values read from the file, or init's own defaults, replace every
     * assignment made here.
     */
    public VersionInfo() {
        this.lastUpdateTime = -1;
        this.installTime = System.currentTimeMillis();
        this.lastUpdateDate = "";
        this.storedVersion = "";
        this.p = "";
        init();
    }

    /**
     * 保存信息
     *
     * @return true保存成功，false保存失败
     */
    public boolean save() {
        // All fields are written together, so a save stores the full in-memory state, including
        // fields the caller never set.
        SharedPreferences preferences = CallalinConfig.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Editor editor = preferences.edit();
        editor.putInt("dayInterval", dayInterval);
        editor.putString("lastUpdateDate", lastUpdateDate);
        editor.putLong("installTime", installTime);
        editor.putLong("lastUpdateTime", lastUpdateTime);
        editor.putString("storedVersion", storedVersion);
        editor.putBoolean("forceUpdate", forceUpdate);
        editor.putString("forceTitle", forceTitle);
        editor.putString("forceContent", forceContent);
        editor.putString("forceURL", forceURL);
        editor.putInt("versionCode", versionCode);
        editor.putString("toStoredVersion", toStoredVersion);
        editor.putInt("forceUpdateType", forceUpdateType);
        editor.putString("updateConfigFile", updateConfigFile);
        editor.putString("p", p);
        // commit() is synchronous and its boolean result is returned unchanged.
        return editor.commit();
    }

    /**
     * 初始化
     */
    private void init() {
        // Each key is read with a default: 0 for dayInterval, -1 for the times, versionCode and
        // forceUpdateType, false for forceUpdate, and "" for every string.
        SharedPreferences preferences = CallalinConfig.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.dayInterval = preferences.getInt("dayInterval", 0);
        this.installTime = preferences.getLong("installTime", -1);
        this.lastUpdateDate = preferences.getString("lastUpdateDate", "");
        this.lastUpdateTime = preferences.getLong("lastUpdateTime", -1);
        this.storedVersion = preferences.getString("storedVersion", "");
        this.forceUpdate = preferences.getBoolean("forceUpdate", false);
        this.forceTitle = preferences.getString("forceTitle", "");
        this.forceContent = preferences.getString("forceContent", "");
        this.forceURL = preferences.getString("forceURL", "");
        this.versionCode = preferences.getInt("versionCode", -1);
        this.toStoredVersion = preferences.getString("toStoredVersion", "");
        this.forceUpdateType = preferences.getInt("forceUpdateType", -1);
        this.updateConfigFile = preferences.getString("updateConfigFile", "");
        this.p = preferences.getString("p", "");
    }

    /**
     * 取得P
     */
    public String getP() {
        return p;
    }

    /**
     * 设置P
     */
    public void setP(String p) {
        this.p = p;
    }

    /**
     * 是否强制升级
     */
    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * 设置是否强制升级
     */
    public void setForceUpdate(boolean forceUpdate) {
        // Only the in-memory flag changes; call save() to keep it.
        this.forceUpdate = forceUpdate;
    }

    /**
     * 取得强制升级的title
     */
    public String getForceTitle() {
        return forceTitle;
    }

    /**
     * 设置强制升级的title
     */
    public void setForceTitle(String forceTitle) {
        this.forceTitle = forceTitle;
    }

    /**
     * 取得强制升级的内容
     */
    public String getForceContent() {
        return forceContent;
    }

    /**
     * 设置强制升级的内容
     */
    public void setForceContent(String forceContent) {
        this.forceContent = forceContent;
    }

    /**
     * 取得强制升级的URL
     */
    public String getForceURL() {
        return forceURL;
    }

    /**
     * 设置强制升级的URL
     */
    public void setForceURL(String forceURL) {
        this.forceURL = forceURL;
    }

    /**
     * 取得内部版本号
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * 设置内部版本号
     */
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * 取得提示强制升级的版本号
     */
    public String getToStoredVersion() {
        return toStoredVersion;
    }

    /**
     * 设置提示强制升级的版本号
     */
    public void setToStoredVersion(String toStoredVersion) {
        this.toStoredVersion = toStoredVersion;
    }

    /**
     * 取得强制更新类型，1数据，2程序
     */
    public int getForceUpdateType() {
        return forceUpdateType;
    }

    /**
     * 设置强制更新类型，1数据，2程序
     */
    public void setForceUpdateType(int forceUpdateType) {
        // FORCE_UPDATE_DATA (1) and FORCE_UPDATE_PROGRAM (2) are the defined values; any other int
        // is stored unchanged, and -1 is what init loads when nothing was saved.
        this.forceUpdateType = forceUpdateType;
    }

    /**
     * 取得更新配置
     */
    public String getUpdateConfigFile() {
        return updateConfigFile;
    }

    /**
     * 设置更新配置文件
     */
    public void setUpdateConfigFile(String updateConfigFile) {
        this.updateConfigFile = updateConfigFile;
    }

    /**
     * 取得上次更新时间戳
     */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * 设置上次更新时间戳
     */
    public void setLastUpdateTime(long lastUpdateTime) {
        // -1 is what init loads when no time has been saved.
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * 取得安装时间戳
     */
    public long getInstallTime() {
        return installTime;
    }

    /**
     * 设置安装时间戳
     */
    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    /**
     * 取得上次更新日期
     */
    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    /**
     * 设置上次更新日期
     */
    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    /**
     * 取得更新间隔（天数）
     */
    public int getDayInterval() {
        return dayInterval;
    }

    /**
     * 设置更新间隔（天数）
     */
    public void setDayInterval(int dayInterval) {
        // The stored value is 0 until a day count is set and saved.
        this.dayInterval = dayInterval;
    }

    /**
     * 取得已存储版本号
     */
    public String getStoredVersion() {
        return storedVersion;
    }

    /**
     * 设置已存储版本号
     */
    public void setStoredVersion(String storedVersion) {
        this.storedVersion = storedVersion;
    }
}
