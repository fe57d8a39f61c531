package cn.callalin.android.common.utils;

import android.content.Context;
import android.os.Environment;
import android.util.DisplayMetrics;

import cn.callalin.android.common.config.CallalinConfig;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Files, streams and assets of the library; their Context is CallalinConfig.getContext().
 */
public class DataUtils {

	private DataUtils() {
	}

	/**
	 * Public mutable fields, with no equals or hashCode of its own.
	 */
	public static class Pair<Left, Right> {
		public Left left;
		public Right right;

		public Pair(Left left, Right right) {
			this.left = left;
			this.right = right;
		}
	}

	/** Closes quietly; null is allowed. */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Copies everything; neither stream is closed. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Stops at the end of the stream, when read returns -1.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		// Flushed so that buffered output reaches its target before the caller uses or closes it.
		out.flush();
	}

	private static Context getContext() {
		return CallalinConfig.getContext();
	}

	/** A directory of that name in the app's files, made when missing. */
	public static File createDirIfNotExists(String name) {
		File dir = new File(getContext().getFilesDir(), name);
		// The result of mkdirs is not checked; the File is returned even when the directory could
		// not be made.
		dir.mkdirs();
		return dir;
	}

	/** A file of that name in the app's files, made empty when missing. */
	public static File createIfNotExistsOnPhone(String name) {
		return created(new File(getContext().getFilesDir(), name));
	}

	/**
	 * A file under the app's folder on the SD card (in the app's files when no card is mounted),
	 * made empty when missing.
	 */
	public static File createIfNotExistsOnSDCard(String path) {
		// With a card mounted, "img/a.png" lands in <card>/Android/data/<package>/img/a.png.
		File root = isExternalStorageMounted() ? new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + getContext().getPackageName()) : getContext().getFilesDir();
		return created(new File(root, path));
	}

	/** The file, made empty (with its folders) when missing; failures are only logged. */
	private static File created(File file) {
		try {
			// Parent folders come first because createNewFile fails without them. An existing file
			// is left as it is.
			file.getParentFile().mkdirs();
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static void deleteFile(File file) {
		if (file != null) {
			file.delete();
		}
	}

	/** Deletes the file, or the directory with all it holds. */
	public static void deleteFileOrDir(File file) {
		if (file == null) {
			return;
		}
		// listFiles is null for a plain file, so only directories recurse. Children go first
		// because a directory must be empty before delete succeeds.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFileOrDir(child);
			}
		}
		file.delete();
	}

	/** Downloads url into file; throws, leaving no file, when the bytes' MD5 is not md5. */
	public static void downloadURLToFile(String url, File file, String md5) throws IOException {
		byte[] data = HttpUtils.httpGetBytes(url);
		// A null md5 skips the check, and case is ignored. The check comes before the file is
		// opened, so a mismatch leaves any existing file unchanged. The whole body is held in
		// memory.
		if (md5 != null && !md5.equalsIgnoreCase(md5(data))) {
			throw new IOException("md5 mismatch for " + url);
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			close(out);
		}
	}

	/** The MD5 of the data, in lower-case hex. */
	public static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// A negative byte formats as unsigned, so -1 gives "ff". The result is always 32
				// hex characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MessageDigest guarantees MD5 on every Java platform, so this is not expected.
			throw new IllegalStateException(e);
		}
	}

	/** Unpacks the zip into dir. */
	public static void extractZipFile(File zip, File dir) throws IOException {
		dir.mkdirs();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				// Entry names keep their folders: "a/b.txt" lands in dir/a/b.txt.
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(target);
				try {
					// copy stops at the end of the current entry. Only the entry's output is
					// closed here; the zip stream stays open for the next entry.
					copy(in, out);
				} finally {
					close(out);
				}
			}
		} finally {
			close(in);
		}
	}

	public static DisplayMetrics getCurrentDisplayMetrics() {
		return getContext().getResources().getDisplayMetrics();
	}

	/** Where other apps (the camera) may write: the external cache when a card is mounted. */
	public static File getTempDir() {
		// getExternalCacheDir can give null even with a card mounted, so the internal cache is the
		// fallback.
		File dir = isExternalStorageMounted() ? getContext().getExternalCacheDir() : null;
		if (dir == null) {
			dir = getContext().getCacheDir();
		}
		dir.mkdirs();
		return dir;
	}

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The asset as UTF-8 text, or null when it can't be read. */
	public static String readAssetFileContent(String path) {
		InputStream in = null;
		try {
			in = getContext().getAssets().open(path);
			return readText(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/** The non-empty lines of the text, trimmed, in a list the caller may change. */
	public static List<String> readContentByLine(String content) {
		List<String> lines = new ArrayList<String>();
		if (content != null) {
			// trim also strips a trailing "\r", so "\r\n" line endings give the same lines.
			for (String line : content.split("\n")) {
				if (line.trim().length() > 0) {
					lines.add(line.trim());
				}
			}
		}
		return lines;
	}

	/** The non-empty lines of an asset (context may be null: the library's context is used). */
	public static List<String> readContentByLine(Context context, String assetPath) {
		InputStream in = null;
		try {
			in = (context == null ? getContext() : context).getAssets().open(assetPath);
			return readContentByLine(readText(in));
		} catch (IOException e) {
			e.printStackTrace();
			return new ArrayList<String>();
		} finally {
			close(in);
		}
	}

	/** The file as UTF-8 text, "" when it can't be read. */
	public static String readFile(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return readText(in);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			close(in);
		}
	}

	/** Writes the text as UTF-8 over the file; failures are only logged. */
	public static void saveToFile(String text, File file) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/** The properties in the file; empty when it can't be read. */
	public static Properties readPropertiesFromFile(File file) {
		Properties properties = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// Properties.load reads ISO-8859-1 with escapes, not UTF-8.
			properties.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
		}
		return properties;
	}

	public static void savePropertiesToFile(Properties properties, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			// store writes a date comment line before the entries.
			properties.store(out, null);
		} finally {
			close(out);
		}
	}

	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// The bytes are decoded as UTF-8 whatever the source's encoding.
		return out.toString("UTF-8");
	}
}
