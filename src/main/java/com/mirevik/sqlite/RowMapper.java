/*
 * Callback that turns the current Cursor row into one T and steers the iteration through
 * EachStatus.
 */
package com.mirevik.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

/**
 * 逐行转换结果，rowNum从1开始；status.setValid(false)丢弃本行，status.setStop(true)结束遍历
 */
public interface RowMapper<T> {

    T mapRow(Cursor c, int rowNum, EachStatus status) throws SQLiteException;
}
