/*
 * Holds a server-described version (major, minor, build and data numbers, URLs, texts) and
 * compares it with the running app's version name, captured when the object is constructed.
 * splitStoredVersion turns that name into at least four ints. isNeedUpdateProgram compares the
 * first three in order, and isNeedUpdateData compares the fourth. A fileSize of "0K" turns off
 * both update checks and instead lets isNeedPopupWindow report a newer data version. Fields are
 * package-private so code in the same package fills them.
 */
package cn.callalin.android.common.update;

import cn.callalin.android.common.utils.MiscUtils;

public class UpdateInfo {

    /**
     * 当前版本，以"."分割，如1.2.3.4<br>
     * 第4位表示数据格式版本。<br>
     */
    final String currentVersion;

    /**
     * 新版本号，以"."分割，如1.2.3.4<br>
     */
    String version;

    /**
     * 站点首页，程序将跳转到该URL<br>
     */
    String site;

    /**
     * 更新URL<br>
     */
    String url;

    /**
     * 程序更新描述
     */
    String description = "";

    /**
     * 提示标题<br>
     */
    String title = "";

    /**
     * 小版本号<br>
     */
    int minorVersion;

    /**
     * 大版本号<br>
     */
    int majorVersion;

    /**
     * 构建版本号<br>
     */
    int buildVersion;

    /**
     * 数据格式版本<br>
     */
    int dataVersion;

    /**
     * 是否强制更新
     */
    boolean forceUpdate;

    /**
     * 更新文件大小
     */
    String fileSize;

    /**
     * The current version is fixed at construction, so UpdateManager must be available by then.
     */
    UpdateInfo() {
        currentVersion = UpdateManager.getInstance().getVersionName();
    }

    /**
     * 分割当前版本号，用以解析，比较<br>
     */
    private int[] splitStoredVersion() {
        final String version = currentVersion;
        int[] vs;
        if (MiscUtils.isEmpty(version)) {
            // Without a version name the result is [0,0,0,0], so any positive server number counts
            // as newer.
            vs = new int[4]; // 如果当前程序中没有版本，全部用0
        } else {
            String[] ss = version.split("\\.");
            vs = new int[ss.length];
            // Padding to four slots keeps indexes 0 to 3 valid. For example, "1.2" becomes
            // [1,2,0,0]; a name with more than four parts keeps them all, and the extra parts are
            // ignored.
            if (vs.length < 4) {
                vs = new int[4];
            }
            for (int i = 0; i < ss.length; i++) {
                // A part that MiscUtils.parseInt cannot read takes the default 0.
                vs[i] = MiscUtils.parseInt(ss[i], 0);
            }
        }
        return vs;
    }

    /**
     * 是否需要更新程序
     *
     * @return true需要更新程序，false当前程序不需要更新程序
     */
    public boolean isNeedUpdateProgram() {
        Boolean rv = false;
        // "0K", in any letter case, marks a data-only package, so no program update is reported.
        if ("0K".equalsIgnoreCase(fileSize)) {
            return rv;
        } else {
            int[] vs = splitStoredVersion();
            // The comparison is lexicographic over major, minor and build, and the data part is
            // ignored. For example, current 1.2.3 against server 1.3.0 gives 2 < 3, so true;
            // against 1.2.3 it gives false; against 0.9.9 it gives false.
            if (vs[0] < majorVersion) {
                rv = true;
            } else if (vs[0] == majorVersion) {
                if (vs[1] < minorVersion) {
                    rv = true;
                } else if (vs[1] == minorVersion) {
                    if (vs[2] < buildVersion) {
                        rv = true;
                    }
                }
            }
        }
        return rv;
    }

    /**
     * 检查数据是否需要更新
     *
     * @return true需要更新数据，false当前程序不需要更新数据
     */
    public boolean isNeedUpdateData() {
        Boolean rv = false;
        if ("0K".equalsIgnoreCase(fileSize)) {
            return rv;
        } else {
            int[] vs = splitStoredVersion();
            if (vs[3] < dataVersion) {
                rv = true;
            }
        }
        return rv;
    }

    /**
     * 是否需要显示数据更新弹出框，只有fileSize="0K"的时候才弹出提示框
     *
     * @return true弹出数据更新提示框，false当前软件中数据不需要更新
     */
    public boolean isNeedPopupWindow() {
        Boolean rv = false;
        // This is the reverse of isNeedUpdateData: the data-version check runs only when fileSize
        // is "0K".
        if ("0K".equalsIgnoreCase(fileSize)) {
            int[] vs = splitStoredVersion();
            if (vs[3] < dataVersion) {
                rv = true;
            }
        }
        return rv;
    }

    /**
     * 更新提示标题
     */
    public String getTitle() {
        return title;
    }

    /**
     * 设置更新提示标题
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 更新文件大小，0K表示是更新数据
     */
    public String getFileSize() {
        return fileSize;
    }

    /**
     * 设置更新文件大小
     */
    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * 站点首页
     */
    public String getSite() {
        return site;
    }

    /**
     * 设置站点首页
     */
    public void setSite(String site) {
        this.site = site;
    }

    /**
     * 升级URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置升级URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 更新描述
     */
    public String getDescription() {
        return description;
    }

    /**
     * 设置更新描述
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 取得更新版本
     */
    public String getVersion() {
        return version;
    }

    /**
     * 设置更新版本
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 取得当前版本
     */
    public String getCurrentVersion() {
        return currentVersion;
    }

    /**
     * 是否强制更新
     */
    public boolean isForceUpdate() {
        return forceUpdate;
    }

    /**
     * 检查更新间隔
     */
    public int getUpdateInterval() {
        // Always returns 1, whatever the fields hold.
        return 1;
    }
}
