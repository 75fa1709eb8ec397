/*
 * Converts between byte arrays and files for voice data and formats byte counts as text. byte2File
 * writes each buffer to a new randomly named .pcm file under filePath and records its path in the
 * static PcmFilePath, which getFile returns; File2byte reads any file back whole. That static path
 * is shared by all callers, so each write replaces the path the previous one left.
 */
package com.mirevik.chat.common;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.UUID;

/**
 * 此类作为语音数据转换为文件所用的类
 */
public class FileTools {

	/**
	 * Folder on external storage for the PCM files, created on demand by byte2File.
	 */
	static String filePath = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/com.hanhanfanyi";

	/**
	 * Null until byte2File runs, so getFile must come after it: new File(null) throws
	 * NullPointerException.
	 */
	static String PcmFilePath = null;

	/**
	 * 可播放的文件转换成byte[]数据
	 * 
	 * @param path
	 * @return
	 */
	public static byte[] File2byte(String path) {
		File file;
		FileInputStream fin = null;
		ByteArrayOutputStream bos;
		byte[] buffer;
		// Reads in 1 KB chunks into memory; a missing or unreadable file yields null rather than
		// an exception.
		try {
			file = new File(path);
			fin = new FileInputStream(file);
			bos = new ByteArrayOutputStream();
			buffer = new byte[1024];
			int len = 0;
			while ((len = fin.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			fin.close();
			bos.close();
			return bos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * byte -> File 每次写入一个新的pcm文件
	 * 
	 * @param buf
	 */
	public static void byte2File(byte[] buf) {
		BufferedOutputStream bos = null;
		FileOutputStream fos = null;
		// A fresh UUID name per call, so earlier files are never overwritten.
		PcmFilePath = filePath + "/" + UUID.randomUUID() + ".pcm";
		File file = null;
		try {
			File dir = new File(filePath);
			if (!dir.exists()) {// 判断文件目录是否存在
				dir.mkdirs();
			}
			file = new File(PcmFilePath);
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(buf);
			bos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// On a failed write the partial file is deleted; PcmFilePath keeps the name.
			if (file != null) {
				file.delete();
			}
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * 最近一次写入的pcm文件
	 * 
	 * @return
	 */
	public static File getFile() {

		return new File(PcmFilePath);
	}

	/**
	 * Size comes from available(), the unread byte count of a fresh stream; a missing file is
	 * created empty and 0 is returned.
	 */
	public static long getFileSizes(File f) throws Exception {
		long size = 0;
		if (f.exists()) {
			FileInputStream fis = null;
			fis = new FileInputStream(f);
			size = fis.available();
			fis.close();
		} else {
			f.createNewFile();
			System.out.println("文件夹不存在");
		}
		return size;
	}

	public long getFileSize(File f) {
		long size = 0;
		// f must be a directory, since listFiles returns null otherwise; subfolders are summed
		// recursively.
		File flist[] = f.listFiles();
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFileSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}

	/**
	 * Scales by powers of 1024: 1536 gives "1.50KB". The "#.00" pattern drops a leading zero, so 0
	 * gives ".00B" and 512 gives "512.00B".
	 */
	public static String FormentFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}

}
