/*
 * Read-only holder for a module's folder, name and version, filled by WebUpdateManager.
 */
package cn.callalin.android.common.webupdate;

public class WebUpdateData {
	String folderPath;
	String moduleName;
	int version;
	
	public int getVersion() {
		return version;
	}
	public String getFolderPath() {
		return folderPath;
	}
	public String getModuleName() {
		return moduleName;
	}
	
	
}
