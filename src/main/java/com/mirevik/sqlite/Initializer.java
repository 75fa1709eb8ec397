/*
 * Callback contract for creating a database and upgrading it between schema versions.
 */
package com.mirevik.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库初始化对象：数据库文件名为 name()+".db3"，版本变化时回调 onUpgrade
 */
public interface Initializer {

    String name();

    int version();

    void onCreate(SQLiteDatabase db);

    void onUpgrade(SQLiteDatabase db, int from, int to);
}
