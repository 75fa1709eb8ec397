/*
 * Static helpers for the client's local files. They cover an exception log capped by size, writing
 * and copying bytes into app directories, size and name parsing, MIME lookup for opening a file
 * with another app, video duration, and turning picker Uris into file paths. getPath tries the
 * document providers it knows, then the content _data column, then a file Uri, and falls back to
 * copying the content into the cache directory through copyToCache. Stream work goes through copy
 * and closeQuietly, and I/O failures are printed rather than thrown; getFileSize is the one method
 * that throws, when the path is not a file.
 */
package com.mirevik.chat.common;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件读写、文件信息与日志
 */
public class FileUtils {

	/**
	 * 日志文件所在目录
	 */
	private static final String LOG_DIR = Constant.APP_DIR + "/log";
	private static final String LOG_FILE = "log.txt";
	/**
	 * 日志超过这个大小后从头写
	 */
	private static final long LOG_MAX_SIZE = 1024 * 1024;

	/**
	 * 把异常（时间 + 堆栈）追加到日志文件，写不了时静默忽略
	 */
	public static synchronized void writeLog2File(Exception ex) {
		// The method is synchronized on the FileUtils class, so concurrent callers write whole
		// entries one after another.
		PrintWriter pw = null;
		try {
			File dir = new File(LOG_DIR);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File log = new File(dir, LOG_FILE);
			// Once the log reaches 1024 * 1024 = 1048576 bytes, the writer opens without append
			// and truncates the file. A missing file has length 0 and is appended to.
			boolean append = log.length() < LOG_MAX_SIZE;
			pw = new PrintWriter(new FileWriter(log, append));
			// Each entry is a local time line, then the stack trace, then a blank line that
			// separates it from the next entry.
			pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
			ex.printStackTrace(pw);
			pw.println();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}

	/**
	 * 把数据写到 dir/name（覆盖），返回这个文件。data 为 null 或写入失败时文件可能不存在。
	 */
	public static File saveFile(byte[] data, String dir, String name) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, name);
		// With null data the directory is still created but nothing is written, so an existing
		// file keeps its old content.
		if (data == null) {
			return file;
		}
		FileOutputStream fos = null;
		try {
			// FileOutputStream truncates an existing file, so on success the file holds exactly
			// data; a failed write is printed and the partial file is still returned.
			fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(fos);
		}
		return file;
	}

	/**
	 * 文件的全部内容，读不了时为 null
	 */
	public static byte[] File2byte(File file) {
		return FileTools.File2byte(file.getPath());
	}

	/**
	 * 图片转PNG字节，bitmap 为 null 时返回 null
	 */
	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 is passed, but PNG is lossless and ignores the value.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * 图片存到 getFilesDir()/name：名字以 .png 结尾存PNG，否则存JPEG
	 */
	public static void saveBitmapToCache(Context context, Bitmap bitmap, String name) {
		if (bitmap == null) {
			return;
		}
		FileOutputStream fos = null;
		try {
			// The file goes into the app's private files directory and replaces any file with the
			// same name.
			fos = new FileOutputStream(new File(context.getFilesDir(), name));
			// Lowercasing with Locale.ROOT makes "A.PNG" save as PNG whatever the device locale;
			// any other name, including .jpg or no extension, gets JPEG at quality 100.
			Bitmap.CompressFormat format = name.toLowerCase(Locale.ROOT).endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG;
			bitmap.compress(format, 100, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(fos);
		}
	}

	/**
	 * 把 srcPath 文件原样复制到 getFilesDir()/name
	 */
	public static void saveFileToCache(Context context, String srcPath, String name) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcPath);
			out = new FileOutputStream(new File(context.getFilesDir(), name));
			copy(in, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed, including when the input opened but opening the output
			// failed.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * 文件超过 kb 千字节时需要压缩
	 */
	public static boolean isCompressImage(File file, int kb) {
		// kb is widened to long before multiplying, so large limits do not overflow int; for
		// example, kb 200 gives 204800 bytes, and a file of exactly that size does not need
		// compressing.
		return file.length() > kb * 1024L;
	}

	/**
	 * 文件大小（字节），文件不存在时抛 FileNotFoundException
	 */
	public static long getFileSize(File file) throws Exception {
		// isFile is false both for a missing path and for a directory, so either case throws.
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return file.length();
	}

	/**
	 * 例：1536 得 "1.50KB"
	 */
	public static String convertFileSize(long size) {
		return FileTools.FormentFileSize(size);
	}

	/**
	 * 路径（本地路径或url）最后一个 '/' 之后的部分，即带扩展名的文件名：
	 * "/sdcard/a/b.txt" 得 "b.txt"
	 */
	public static String getNameWithExtension(String path) {
		int slash = path.lastIndexOf('/');
		// A path with no slash is returned whole, and a trailing slash gives an empty name.
		return slash >= 0 ? path.substring(slash + 1) : path;
	}

	/**
	 * 不带扩展名的文件名："/sdcard/a/b.txt" 得 "b"
	 */
	public static String getFileName(String path) {
		String name = getNameWithExtension(path);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with a dot whole, so ".nomedia" stays ".nomedia", while
		// "a.tar.gz" gives "a.tar".
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * 按扩展名给出MIME类型，未知的扩展名给通配类型（星号/星号）
	 */
	public static String getMIMEType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "*/*";
		}
		// The suffix keeps its dot and is lowercased, so "Report.PDF" gives ".pdf" to match the
		// table keys.
		String end = name.substring(dot).toLowerCase(Locale.ROOT);
		// Linear search of MIME_MAP_TABLE, where the first matching key wins.
		for (String[] pair : MIME_MAP_TABLE) {
			if (pair[0].equals(end)) {
				return pair[1];
			}
		}
		return "*/*";
	}

	/**
	 * 打开文件的Intent（按MIME类型交给能查看的应用）
	 */
	public static Intent openFile(File file) {
		Intent intent = new Intent();
		// NEW_TASK lets the intent be started from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), getMIMEType(file));
		return intent;
	}

	/**
	 * 视频时长（秒，四舍五入），读不出时为 0
	 */
	public static int getVoideotime(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (duration == null) {
				return 0;
			}
			// The duration metadata is in milliseconds, and adding 500 before dividing rounds to
			// the nearest second: 2499 ms gives 2 and 2500 ms gives 3.
			return (int) ((Long.parseLong(duration.trim()) + 500) / 1000);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		} finally {
			try {
				// release runs in finally, so the retriever is freed on every path, including the
				// early return when metadata is missing.
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 选择器返回的Uri对应的本地文件路径（file、content、文档Uri）。
	 * 内容提供者不给路径时，把内容复制到缓存目录再返回那个路径；都不行时为 null。
	 */
	@SuppressLint("NewApi")
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// Document Uris exist from API 19 on, and the SDK_INT test comes first, so isDocumentUri
		// is not reached on older systems.
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// Document IDs here take the form volume:path; only the primary volume is mapped
				// to the external storage root, and other volumes fall through to the cache copy.
				String[] split = DocumentsContract.getDocumentId(uri).split(":");
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				String id = DocumentsContract.getDocumentId(uri);
				// A raw: prefix carries the file path itself after its four characters.
				if (id.startsWith("raw:")) {
					return id.substring(4);
				}
				try {
					// A numeric ID is looked up in the public downloads provider. A non-numeric ID
					// throws NumberFormatException, which is printed, and the cache copy is used
					// instead.
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
							Long.parseLong(id));
					String path = getDataColumn(context, contentUri, null, null);
					if (path != null) {
						return path;
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				String[] split = DocumentsContract.getDocumentId(uri).split(":");
				Uri contentUri = null;
				// The type before the colon picks the MediaStore table, and the part after it is
				// matched against _ID; other types skip the query.
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri != null && split.length > 1) {
					String path = getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?",
							new String[] { split[1] });
					if (path != null) {
						return path;
					}
				}
			}
			// Any document Uri not resolved above is copied, so the caller can still get a
			// readable path.
			return copyToCache(context, uri);
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String path = getDataColumn(context, uri, null, null);
			// Plain content Uris try the _data column first and copy only when it gives nothing.
			return path != null ? path : copyToCache(context, uri);
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// Any other scheme, such as http, gives null.
		return null;
	}

	/**
	 * 内容提供者的 _data 列
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		String[] projection = { MediaStore.MediaColumns.DATA };
		try {
			cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
			// Only the first row is read; a cursor without the _data column gives index -1 and
			// falls through to null.
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 把Uri的内容复制到 getCacheDir()，文件名取Uri最后一段
	 */
	private static String copyToCache(Context context, Uri uri) {
		String name = uri.getLastPathSegment();
		if (name == null || name.length() == 0) {
			// With no last segment, the current time in milliseconds names the copy.
			name = String.valueOf(System.currentTimeMillis());
		}
		// Keeps the part after the last slash and replaces colons, so a segment "image:42" becomes
		// "image_42".
		name = getNameWithExtension(name).replace(':', '_');
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			// A copy with the same name replaces the earlier file in the cache directory.
			File file = new File(context.getCacheDir(), name);
			out = new FileOutputStream(file);
			copy(in, out);
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 8192-byte chunks until read returns -1 at end of stream. The caller owns both
		// streams and closes them.
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		out.flush();
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				// Close failures are printed, not thrown, so a finally block that calls this can
				// still close a second stream afterwards.
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 扩展名与MIME类型
	 */
	private static final String[][] MIME_MAP_TABLE = {
			{ ".3gp", "video/3gpp" },
			{ ".apk", "application/vnd.android.package-archive" },
			{ ".asf", "video/x-ms-asf" },
			{ ".avi", "video/x-msvideo" },
			{ ".bin", "application/octet-stream" },
			{ ".bmp", "image/bmp" },
			{ ".c", "text/plain" },
			{ ".class", "application/octet-stream" },
			{ ".conf", "text/plain" },
			{ ".cpp", "text/plain" },
			{ ".doc", "application/msword" },
			{ ".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ ".xls", "application/vnd.ms-excel" },
			{ ".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ ".exe", "application/octet-stream" },
			{ ".gif", "image/gif" },
			{ ".gtar", "application/x-gtar" },
			{ ".gz", "application/x-gzip" },
			{ ".h", "text/plain" },
			{ ".htm", "text/html" },
			{ ".html", "text/html" },
			{ ".jar", "application/java-archive" },
			{ ".java", "text/plain" },
			{ ".jpeg", "image/jpeg" },
			{ ".jpg", "image/jpeg" },
			{ ".js", "application/x-javascript" },
			{ ".log", "text/plain" },
			{ ".m3u", "audio/x-mpegurl" },
			{ ".m4a", "audio/mp4a-latm" },
			{ ".m4b", "audio/mp4a-latm" },
			{ ".m4p", "audio/mp4a-latm" },
			{ ".m4u", "video/vnd.mpegurl" },
			{ ".m4v", "video/x-m4v" },
			{ ".mov", "video/quicktime" },
			{ ".mp2", "audio/x-mpeg" },
			{ ".mp3", "audio/x-mpeg" },
			{ ".mp4", "video/mp4" },
			{ ".mpc", "application/vnd.mpohun.certificate" },
			{ ".mpe", "video/mpeg" },
			{ ".mpeg", "video/mpeg" },
			{ ".mpg", "video/mpeg" },
			{ ".mpg4", "video/mp4" },
			{ ".mpga", "audio/mpeg" },
			{ ".msg", "application/vnd.ms-outlook" },
			{ ".ogg", "audio/ogg" },
			{ ".pdf", "application/pdf" },
			{ ".png", "image/png" },
			{ ".pps", "application/vnd.ms-powerpoint" },
			{ ".ppt", "application/vnd.ms-powerpoint" },
			{ ".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
			{ ".prop", "text/plain" },
			{ ".rc", "text/plain" },
			{ ".rmvb", "audio/x-pn-realaudio" },
			{ ".rtf", "application/rtf" },
			{ ".sh", "text/plain" },
			{ ".tar", "application/x-tar" },
			{ ".tgz", "application/x-compressed" },
			{ ".txt", "text/plain" },
			{ ".wav", "audio/x-wav" },
			{ ".wma", "audio/x-ms-wma" },
			{ ".wmv", "audio/x-ms-wmv" },
			{ ".wps", "application/vnd.ms-works" },
			{ ".xml", "text/plain" },
			{ ".z", "application/x-compress" },
			{ ".zip", "application/x-zip-compressed" },
	};
}
