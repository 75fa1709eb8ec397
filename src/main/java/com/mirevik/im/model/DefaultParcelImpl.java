/*
 * Shared base that gives each model the write side of Parcelable as fastjson JSON bytes.
 */
package com.mirevik.im.model;

import android.os.Parcel;

import com.alibaba.fastjson.JSONObject;

public class DefaultParcelImpl {
	public void writeToParcel(Parcel dest, int flags) {
		// Writes one byte array; DefaultParcelCreator reads it back with createByteArray, so the
		// two must stay paired.
		dest.writeByteArray(JSONObject.toJSONBytes(this, PacketConfig.serializerfeatures));
	}
	public int describeContents() {
		return 0;
	}
}
