/*
 * A generic Parcelable.Creator that rebuilds any model from the JSON byte array written by
 * DefaultParcelImpl. It uses the Class given at construction.
 */
package com.mirevik.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Array;

public class DefaultParcelCreator<T> implements Parcelable.Creator<T> {
	private Class serialClass;

	public DefaultParcelCreator(Class serialClass) {
		this.serialClass = serialClass;
	}

	/**
	 * The result is whatever fastjson parses for serialClass; T is cast unchecked, so serialClass
	 * must match T.
	 */
	public T createFromParcel(Parcel source) {
		return (T) JSON.parseObject(source.createByteArray(), serialClass, PacketConfig.features);
	}

	public T[] newArray(int size) {
		// Builds a real array of serialClass through reflection, because a generic T[] cannot be
		// created directly.
		return (T[]) Array.newInstance(serialClass, size);
	}
}
