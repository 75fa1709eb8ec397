/*
 * Static getters for the device's manufacturer, model and Android release, read from Build, and
 * the app's versionName, read from PackageManager.
 */
package com.mirevik.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 设备环境信息，连接IM服务器时上报
 */
public class MachineEnvironment {

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getApplicationVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty string instead of throwing when the package lookup fails.
			return "";
		}
	}

	public static String getMachineModel() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}
}
