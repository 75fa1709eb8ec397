/*
 * Row-at-a-time callback that yields no value, only a stop signal.
 */
package com.mirevik.sqlite;

import android.database.Cursor;

/**
 * 逐行处理结果集，返回true结束遍历
 */
public interface RowCallbackHandler {

    boolean processRow(Cursor c);
}
