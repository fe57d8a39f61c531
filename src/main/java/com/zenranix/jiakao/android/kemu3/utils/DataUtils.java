/*
 * Reads the bundled subject lists from text assets, where each line pairs a title and a file name
 * separated by a hyphen, and turns them into adapter rows or matches them against video URLs. It
 * also creates files in the app's external storage folder and renders the current window into a
 * PNG file there. Other helpers read asset text as UTF-8 and hex-encode MD5 digests.
 */
package com.zenranix.jiakao.android.kemu3.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.DisplayMetrics;

import cn.callalin.android.common.utils.CompatibleUtils;

import com.zenranix.jiakao.android.kemu3.data.MyApplication;
import com.zenranix.jiakao.android.kemu3.data.MyListAdapter;
import com.zenranix.jiakao.android.kemu3.data.MyListAdapter.AdapterData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class DataUtils {

	public static ArrayList<AdapterData> getSubjectTwoList() {
		return getListFromAsset("data/subject_3/subject_3.txt",
				"data/subject_3/");
	}

	public static ArrayList<AdapterData> getVideoList() {
		return getListFromAsset("data/subject_3/subject_3_video.txt",
				"data/subject_3/");
	}

	public static boolean shouldShowVideo(String url) {
		boolean result = true;
		List<String> readContentByLine = cn.callalin.android.common.utils.DataUtils
				.readContentByLine(cn.callalin.android.common.utils.DataUtils
						.readAssetFileContent("data/subject_3/subject_3_video.txt"));
		// The part of each line after the first hyphen is matched as a substring, so a line
		// "Intro-a.mp4" makes any URL containing "a.mp4" return true.
		for (String string : readContentByLine) {
			if (url.contains(string.split("-")[1])) {
				return result;
			}
		}
		result = false;
		return result;
	}

	public static File getCaptureCurrentFile() {
		String fileName = "驾考宝典.jpg";
		// A fixed name means every capture reuses and overwrites the same file.
		return createIfNotExistsOnSDCard(fileName);
	}

	public static File createIfNotExistsOnSDCard(String fileName) {
		File file = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// The path lies under Android/data/<package>/ on external storage, and the method
			// returns null when that storage is not mounted.
			file = new File(Environment.getExternalStorageDirectory(),
					"/Android/data/"
							+ MyApplication.getInstance().getPackageName()
							+ "/驾考宝典/" + fileName);
			if (file != null) {
				try {
					file.getParentFile().mkdirs();
					// Creates an empty file only if none exists. Failures are only printed, and
					// the File is still returned.
					file.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	}

	/**
	 * 读取asset目录下文件。
	 * 
	 * @return content
	 */
	public final static String readAssetFileContent(String filePath) {
		InputStream is = null;
		try {
			is = MyApplication.getInstance().getAssets().open(filePath);
			return readFromStream(is, "UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cn.callalin.android.common.utils.DataUtils.close(is);
		}
		// Null means the asset could not be opened, whereas read errors inside readFromStream give
		// partial text instead.
		return null;
	}

	public static String readFromStream(InputStream is, String encoding) {
		StringBuilder sb = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					encoding));
			char[] buffer = new char[1024];
			int length = 0;
			// Reads in 1024-character chunks until the end of the stream. The caller owns the
			// stream and must close it.
			while ((length = br.read(buffer)) != -1) {
				sb.append(buffer, 0, length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sb.toString();
	}

	public static void captureScreen(Activity context, File path) {
		DisplayMetrics dm = cn.callalin.android.common.utils.DataUtils
				.getCurrentDisplayMetrics();
		Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Fills an opaque background first so that transparent parts of the window come out in
		// this colour rather than as transparent pixels.
		canvas.drawARGB(255, 228, 245, 255);
		context.getWindow().getDecorView().draw(canvas);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			CompatibleUtils.scanFile(context,
					new String[] { path.getAbsolutePath() }, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cn.callalin.android.common.utils.DataUtils.close(fos);
		}
	}

	public static String digest(byte[] data) {
		if (data == null) {
			return "";
		}
		String result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			byte[] digestData = md.digest();
			result = toHexString(digestData);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Both null input and a failed digest give an empty string.
			result = "";
		}
		return result;
	}

	private static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// %02X prints a byte's unsigned value as two uppercase digits, so -1 becomes "FF" and
			// a 16-byte MD5 digest gives 32 characters.
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	private static ArrayList<AdapterData> getListFromAsset(String path,
			String pkgName) {
		ArrayList<AdapterData> skillList = new ArrayList<MyListAdapter.AdapterData>();
		String[] content;
		AdapterData data;
		List<String> lines = cn.callalin.android.common.utils.DataUtils
				.readContentByLine(null, path);
		for (String string : lines) {
			content = string.split("-");
			// Only lines with exactly one hyphen are kept. For example, "Turn-turn.mp4" with
			// prefix "data/subject_3/" gives key "Turn" and value "data/subject_3/turn.mp4".
			if (content.length == 2) {
				data = new AdapterData();
				data.key = content[0];
				data.value = new StringBuilder(pkgName).append(content[1])
						.toString();
				skillList.add(data);
			}
		}
		return skillList;
	}
}
