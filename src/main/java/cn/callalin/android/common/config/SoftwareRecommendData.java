/*
 * Plain holder for two sites' page and download URLs.
 */
package cn.callalin.android.common.config;

public class SoftwareRecommendData {

	public String site1URL;
	public String site1DownloadURL;
	
	public String site2URL;
	public String site2DownloadURL;

}
