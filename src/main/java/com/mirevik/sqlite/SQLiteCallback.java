/*
 * Callback that runs arbitrary work on an open SQLiteDatabase and returns its result.
 */
package com.mirevik.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * 自定义数据库操作回调
 */
public interface SQLiteCallback<T> {

    T execute(SQLiteDatabase db) throws SQLiteException;
}
