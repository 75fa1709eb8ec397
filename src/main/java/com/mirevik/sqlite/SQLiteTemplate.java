/*
 * Wraps one Android SQLiteDatabase behind callback-driven query, update and transaction methods.
 * The constructor stores a Context and an Initializer. init() then builds an SQLiteOpenHelper that
 * names the file from the initializer and forwards create and upgrade to it, and opens the
 * writable database into a shared field. Every overload without a database argument uses that
 * field, so init() must run before them, and close() clears it again. Queries turn arguments into
 * text bound through a custom cursor factory and close their cursor in a finally block, while
 * updates bind typed values on a compiled statement. No locking is done, so callers must not use
 * one instance from several threads at once.
 */
package com.mirevik.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SQLite数据库操作模板<br/>
 * 使用说明：<br/>
 * 1.根据需要对RowMapper/RowCallbackHandler/ResultSetExtractor/SQLiteCallback/TransactionCallback进行定义<br/>
 * 2.然后调用此类对应方法进行SQL操作<br/>
 * 3.对于支持任务处理的需要传入确认的SQLiteDatabase对象，如包含有事务的嵌套处理<br/>
 * 4.需要注意的是，此类非线程安全，也就是说不支持同时多线程操作数据库
 */
public final class SQLiteTemplate {

    /**
     * 数据库数据库初始化对象，完成创建对象时的初始化及回调
     */
    private SQLiteOpenHelper helper = null;

    /**
     * 当数据库发生异常时的错误处理对象
     */
    private ErrorHandle errorHandle = null;

    /**
     * 数据库管理对象
     */
    private SQLiteDatabase database = null;

    private Context context;

    /**
     * Supplies the database name and version read by init(), and receives the helper's create and
     * upgrade callbacks.
     */
    private Initializer initializer;

    public SQLiteTemplate(Context context, Initializer initializer) {
        this.context = context;
        this.initializer = initializer;
        errorHandle = new ErrorHandle();
    }

    public void init() {
        // A new helper is built on every call; the file name is the initializer's name plus
        // ".db3", so a name of "notes" opens notes.db3 at the given version with the no-op
        // corruption handler.
        helper = new SQLiteHelper(context, initializer.name() + ".db3", initializer.version(), errorHandle, initializer);
        // The database is opened only when none is held; getWritableDatabase runs the
        // initializer's onCreate for a new file, or onUpgrade when the stored version is lower
        // than the requested one.
        if (database == null)
            database = helper.getWritableDatabase();
    }

    public void close() {
        if (database != null) {
            database.close();
            // Clearing the field lets a later init() reopen the database and makes a second
            // close() do nothing.
            database = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the shared database if the object is finalized while still open.
        close();
        super.finalize();
    }

    /**
     * 执行事物操作，由回调对象{@link TransactionCallback} 完成
     *
     * @param callback
     * @return T 回调对象返回的内容
     * @throws SQLiteException
     */
    public <T> T executeInTransaction(TransactionCallback<T> callback) throws SQLiteException {
        T ret = null;
        TransactionStatus status = new TransactionStatus();
        database.beginTransaction();
        try {
            ret = callback.execute(database, status);
            // Without setTransactionSuccessful, endTransaction rolls back; the same happens when
            // the callback throws, because the exception skips this step and the finally block
            // still ends the transaction.
            if (!status.isRoolBack())
                database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return ret;
    }

    /**
     * 自定义对数据库操作，所有的操作由回调对象完成
     *
     * @param callback 回调对象
     * @return T 回调内容
     * @throws SQLiteException
     */
    public <T> T execute(SQLiteCallback<T> callback) throws SQLiteException {
        // Hands the shared field straight to the callback, with no transaction or cleanup around
        // it.
        return callback.execute(database);
    }

    /**
     * 执行查询SQL,查询后返回的结果有{@link ResultSetExtractor} 对象对查询后的Cursor进行处理
     *
     * @param sql       待执行的SQL
     * @param args      参数数组
     * @param extractor 用来对查询结果进行处理的对象，需要注意的是，调用结束时会主动释放Cursor对象
     * @return T 结果集
     * @throws SQLiteException
     */
    public <T> T query(SQLiteDatabase database, String sql, Object[] args, ResultSetExtractor<T> extractor) throws SQLiteException {
        // Every non-null argument is bound as its String.valueOf text. A null element stays null
        // in para and is bound as SQL NULL.
        String[] para = null;
        if (args != null) {
            para = new String[args.length];
            for (int i = 0; i < args.length; ++i) {
                if (args[i] != null)
                    para[i] = String.valueOf(args[i]);
                else
                    args[i] = null;
            }
        }
        // The extractor gets the whole cursor and must finish with it before returning, because
        // the finally block closes it right after.
        Cursor cursor = null;
        try {
            cursor = rawQuery(database, sql, para);
            return extractor.extractData(cursor);
        } finally {
            if (cursor != null) {
                try {
                    // Errors from closing are swallowed so they cannot replace the extractor's
                    // result or its exception.
                    cursor.close();
                } catch (Throwable ex) {
                }
            }
        }
    }

    /**
     * Overloads that take a database let a caller pass the one given to a transaction or execute
     * callback; the others use the field opened by init().
     */
    public <T> T query(SQLiteDatabase database, String sql, ResultSetExtractor<T> extractor) throws SQLiteException {
        return query(database, sql, null, extractor);
    }

    public <T> T query(String sql, ResultSetExtractor<T> extractor) throws SQLiteException {
        return query(database, sql, null, extractor);
    }

    public <T> T query(String sql, Object[] args, ResultSetExtractor<T> extractor) throws SQLiteException {
        return query(database, sql, args, extractor);
    }

    /**
     * 执行查询，并对结果集从最开始逐行处理，由回调{@link RowCallbackHandler } 控制查询过程
     *
     * @param sql      待执行的SQL
     * @param args     SQL中用到的参数
     * @param callback 回调对象，用于逐行处理结果集中的结果行
     * @throws SQLiteException
     */
    public void query(SQLiteDatabase database, String sql, Object[] args, RowCallbackHandler callback) throws SQLiteException {
        String[] para = null;
        // Arguments are bound as text, e.g. Integer 7 becomes "7"; null entries are bound as SQL
        // NULL by rawQuery.
        if (args != null) {
            para = new String[args.length];
            for (int i = 0; i < args.length; ++i) {
                if (args[i] != null)
                    para[i] = String.valueOf(args[i]);
                else
                    args[i] = null;
            }
        }
        Cursor cursor = null;
        try {
            cursor = rawQuery(database, sql, para);
            while (cursor.moveToNext()) {
                // A true return from processRow ends the scan early; otherwise every row is
                // visited, starting from the first.
                if (callback.processRow(cursor))
                    break;
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ex) {
                }
            }
        }
    }

    public void query(SQLiteDatabase database, String sql, RowCallbackHandler callback) throws SQLiteException {
        query(database, sql, null, callback);
    }

    public void query(String sql, Object[] args, RowCallbackHandler callback) throws SQLiteException {
        query(database, sql, args, callback);
    }

    public void query(String sql, RowCallbackHandler callback) throws SQLiteException {
        query(database, sql, null, callback);
    }

    /**
     * 执行查询，对查询后的结果集进行逐行缓存，并将缓存后的结果集返回<br/>
     * 注意这里为逐行处理，请根据需要使用，是否使用逐行处理依赖数据源比较大<br/>
     * 此方式相当于将{@link com.mirevik.sqlite.RowMapper } 处理后的对象缓存到集合List中去，
     * 如处理结果集比较大，请注意内存溢出
     *
     * @param sql      待执行SQL
     * @param args     参数
     * @param callback 逐行回调处理对象
     * @return 回调对象处理后的结果集，以列表的形式返回
     * @throws SQLiteException
     */
    public <T> List<T> query(SQLiteDatabase database, String sql, Object[] args, RowMapper<T> callback) throws SQLiteException {
        String[] para = null;
        if (args != null) {
            para = new String[args.length];
            for (int i = 0; i < args.length; ++i) {
                if (args[i] != null)
                    para[i] = String.valueOf(args[i]);
                else
                    args[i] = null;
            }
        }

        Cursor cursor = null;
        try {
            // Mapped rows are collected in memory, so a large result grows this list row by row.
            List<T> ret = new ArrayList<T>(32);
            EachStatus status = new EachStatus();
            cursor = rawQuery(database, sql, para);
            int num = 1;
            while (cursor.moveToNext()) {
                // The valid flag is reset for each row so one rejected row does not cause later
                // rows to be dropped; row numbers passed to the mapper start at 1.
                status.setValid(true);
                T t = callback.mapRow(cursor, num++, status);
                if (status.isValid())
                    ret.add(t);
                // Stopping is checked after the current row is kept or dropped, e.g. a mapper that
                // sets stop on row 3 still has row 3 added if it stayed valid.
                if (status.isStop())
                    break;
            }
            return ret;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ex) {
                }
            }
        }
    }

    public <T> List<T> query(SQLiteDatabase database, String sql, RowMapper<T> callback) throws SQLiteException {
        return query(database, sql, null, callback);
    }

    public <T> List<T> query(String sql, Object[] args, RowMapper<T> callback) throws SQLiteException {
        return query(database, sql, args, callback);
    }

    public <T> List<T> query(String sql, RowMapper<T> callback) throws SQLiteException {
        return query(database, sql, null, callback);
    }

    /**
     * 执行修改、添加或者删除SQL<br/>
     * 对于添加数据(INSERT)，返回新增数据的ID<br/>
     * 对于修改或者删除(UPDATE,DELETE)数据，返回影响的行数
     *
     * @param sql  待执行SQL
     * @param args 参数
     * @return long 对于添加数据(INSERT)，返回新增数据的ID; 对于修改或者删除(UPDATE,DELETE)数据，返回影响的行数
     * @throws SQLiteException
     */
    public long executeUpdate(SQLiteDatabase database, String sql, Object[] args) throws SQLiteException {
        // Trimming puts the first keyword at index 0 for the statement-type check and the INS
        // prefix test below.
        sql = sql.trim();
        SQLiteStatement stmt = null;
        try {
            // Statements the framework does not classify as updates, such as CREATE or SELECT, run
            // through execSQL and return 0.
            if (DatabaseUtils.getSqlStatementType(sql) != DatabaseUtils.STATEMENT_UPDATE) {
                if (args == null)
                    database.execSQL(sql);
                else
                    database.execSQL(sql, args);
                return 0;
            }
            stmt = database.compileStatement(sql);
            if (args != null && args.length > 0) {
                for (int i = 0; i < args.length; ++i) {
                    // SQLite parameters are 1-based, hence i + 1; each value picks a binder by
                    // type, and any other type, such as Boolean, throws SQLiteException.
                    if (args[i] == null)
                        stmt.bindNull(i + 1);
                    else if (args[i] instanceof Float || args[i] instanceof Double)
                        stmt.bindDouble(i + 1, ((Number) args[i]).doubleValue());
                    else if (args[i] instanceof Number)
                        stmt.bindLong(i + 1, ((Number) args[i]).longValue());
                    else if (args[i] instanceof String)
                        stmt.bindString(i + 1, (String) args[i]);
                    else if (args[i] instanceof byte[])
                        stmt.bindBlob(i + 1, (byte[]) args[i]);
                    else
                        throw new SQLiteException("不支持参数" + args[i]);
                }
            }
            // INSERT statements return the new row id from executeInsert; UPDATE, DELETE and other
            // update-type statements return the number of rows changed.
            if (sql.substring(0, 3).toUpperCase(Locale.ROOT).equals("INS"))
                return stmt.executeInsert();
            else
                return stmt.executeUpdateDelete();
        } finally {
            // The compiled statement is released on every path, and a failure while closing is
            // ignored.
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Throwable ex) {
                }
            }
        }
    }

    /**
     * 执行SQL，不带参数执行，底层主动设置参数为null
     *
     * @param sql 待执行SQL
     * @return long 对于添加数据(INSERT)，返回新增数据的ID; 对于修改或者删除(UPDATE,DELETE)数据，返回影响的行数
     * @throws SQLiteException
     */
    public long executeUpdate(SQLiteDatabase database, String sql) throws SQLiteException {
        return executeUpdate(database, sql, null);
    }

    public long executeUpdate(String sql, Object[] args) throws SQLiteException {
        return executeUpdate(database, sql, args);
    }

    public long executeUpdate(String sql) throws SQLiteException {
        return executeUpdate(database, sql, null);
    }

    /**
     * Passing null selection arguments leaves binding to the factory, which binds each entry by
     * position, as text or, for null, as SQL NULL, before the cursor is built.
     */
    private static Cursor rawQuery(SQLiteDatabase database, String sql, final String[] para) {
        return database.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                if (para != null) {
                    for (int i = 0; i < para.length; ++i) {
                        if (para[i] == null)
                            query.bindNull(i + 1);
                        else
                            query.bindString(i + 1, para[i]);
                    }
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    /**
     * Adapts SQLiteOpenHelper to the Initializer: the framework calls onCreate and onUpgrade from
     * getWritableDatabase, and both are forwarded unchanged.
     */
    private static class SQLiteHelper extends SQLiteOpenHelper {

        private Initializer initializer;

        public SQLiteHelper(Context context, String name, int version, DatabaseErrorHandler errorHandler, Initializer initializer) {
            super(context, name, null, version, errorHandler);
            // A null initializer is rejected up front, since both callbacks would dereference it.
            if (initializer == null)
                throw new IllegalArgumentException("Initializer 参数不能为null!");
            this.initializer = initializer;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            initializer.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int from, int to) {
            initializer.onUpgrade(db, from, to);
        }
    }

    /**
     * Corruption callback with an empty body; supplying it to the helper replaces the framework's
     * default handler, so nothing is done when corruption is reported.
     */
    public static class ErrorHandle implements DatabaseErrorHandler {

        @Override
        public void onCorruption(SQLiteDatabase dbObj) {
        }
    }

}
