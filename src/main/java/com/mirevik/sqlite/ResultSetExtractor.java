/*
 * Callback that reduces a whole query Cursor to one value of type T.
 */
package com.mirevik.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

/**
 * 查询结果处理，Cursor由模板在调用结束后关闭
 */
public interface ResultSetExtractor<T> {

    T extractData(Cursor c) throws SQLiteException;
}
