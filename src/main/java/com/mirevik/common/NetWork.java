/*
 * Sorts the active connection into a NetworkType and picks a file-transfer chunk size from it.
 * getNetworkType reads ConnectivityManager's active network. Listed mobile subtypes map to 2G or
 * 4G, and any other mobile subtype counts as 3G. Downloads and uploads share the same sizing,
 * capped by the bytes left.
 */
package com.mirevik.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.mirevik.chat.common.AbstractHttpClient;

/**
 * 当前网络类型及按网络决定的文件分块大小
 */
public class NetWork {

	public enum NetworkType {
		/**
		 * getValue returns the code set here, e.g. WIFI 1, UNKNOWN 9, not the ordinal, so
		 * reordering the constants keeps the codes.
		 */
		NONETWORK(0), WIFI(1), MOBILE_2G(2), MOBILE_3G(3), MOBILE_4G(4), UNKNOWN(9);

		private final int value;

		NetworkType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public static NetworkType getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No ConnectivityManager, no active network, or a network not yet connected all count as
		// NONETWORK.
		if (info == null || !info.isConnected())
			return NetworkType.NONETWORK;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return NetworkType.WIFI;
		// Any transport that is neither Wi-Fi nor mobile comes out as UNKNOWN.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE)
			return NetworkType.UNKNOWN;
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NetworkType.MOBILE_2G;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_NR:
			return NetworkType.MOBILE_4G;
		default:
			// Every mobile subtype not listed above, including unknown ones, is treated as 3G.
			return NetworkType.MOBILE_3G;
		}
	}

	public static boolean hasNetwork(Context context) {
		return getNetworkType(context) != NetworkType.NONETWORK;
	}

	/**
	 * 按网络类型的分块大小，不超过剩余字节数
	 */
	private static int packageSize(Context context, int bytesLeft) {
		int size;
		switch (getNetworkType(context)) {
		case WIFI:
			size = 256 * 1024;
			break;
		case MOBILE_4G:
			size = 128 * 1024;
			break;
		case MOBILE_2G:
			size = 16 * 1024;
			break;
		default:
			size = 64 * 1024;
			break;
		}
		// The default branch covers MOBILE_3G, UNKNOWN and NONETWORK. Example: on 4G with 50,000
		// bytes left, min(131072, 50000) gives a final chunk of 50,000.
		return Math.min(size, bytesLeft);
	}

	public static int downloadPackageSizeCurrentNet(Context context, int bytesLeft) {
		return packageSize(context, bytesLeft);
	}

	public static int uploadPackageSizeCurrentNet(Context context, int bytesLeft) {
		return packageSize(context, bytesLeft);
	}

	/**
	 * 信任所有证书与主机名（https），与AbstractHttpClient中的设置相同
	 */
	public static void generateSSLSocketFactory() {
		AbstractHttpClient.trustAllHosts();
	}
}
