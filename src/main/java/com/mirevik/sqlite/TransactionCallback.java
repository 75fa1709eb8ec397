/*
 * Callback for transactional work; it receives the database plus a TransactionStatus it can mark
 * for rollback.
 */
package com.mirevik.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * 事务回调，需要回滚时调用 status.setRollback()
 */
public interface TransactionCallback<T> {

    T execute(SQLiteDatabase db, TransactionStatus status) throws SQLiteException;
}
