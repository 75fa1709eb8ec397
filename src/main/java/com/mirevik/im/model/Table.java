/*
 * Table records a table name and version in the TABLES bookkeeping table. saveToDB tries to insert
 * a row, and when the insert hits a uniqueness constraint it updates that row's version instead.
 * Writes go through the DatabaseContext template on the database handle the caller passes in.
 */
package com.mirevik.im.model;

import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.mirevik.common.DatePattern;
import com.mirevik.common.DateUtil;
import com.mirevik.im.database.DatabaseContext;

import java.util.Date;

public class Table {
	private String tableName;
	private int version;
	private String createTime;
	public Table() {
	}
	public Table(String tableName,int version){
		this.tableName = tableName;
		this.version = version;
		// Only this constructor stamps createTime; the no-arg one leaves it null until saveToDB
		// fills it.
		this.createTime = DateUtil.formatDateTime(new Date(),DatePattern.LongDate);
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public int getVersion() {
		return version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	public boolean saveToDB(SQLiteDatabase db){
		// Covers objects built with the no-arg constructor, so CRTTIME is never written as null.
		if(this.createTime == null){
			this.createTime = DateUtil.formatDateTime(new Date(),DatePattern.LongDate);
		}
		// SQLiteConstraintException is a subclass of SQLiteException, so its catch must come first
		// or the update path would never run.
		try{
			DatabaseContext.template().executeUpdate(db, "insert into TABLES(NAME,VERSION,CRTTIME)values(?,?,?)", 
					new Object[]{tableName,Integer.valueOf(version),createTime});
		}catch(SQLiteConstraintException e ){
			// row for this table already exists: only bump its version
			DatabaseContext.template().executeUpdate(db, "update TABLES set VERSION=? where NAME = ?", 
					new Object[]{Integer.valueOf(version),tableName});
		}catch(SQLiteException e){
			// Other SQLite failures are only printed; an exception thrown by the update inside the
			// first catch is not caught here and propagates to the caller.
			e.printStackTrace();
		}
		// Returns true on every path that reaches this line, so callers cannot use the result to
		// tell success from a printed failure.
		return true;
	}
}
