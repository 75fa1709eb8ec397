/*
 * Defines the SQLite schema for one user's chat database as an Initializer: name() gives the file
 * name per user, version() is 1, and onCreate builds the fixed tables. Each create step uses "if
 * not exists", reuses one StringBuilder by clearing it with setLength(0), and finally passes the
 * table name and version 1 to Table.saveToDB. Group message tables are not made in onCreate; the
 * static createTableGroupMessage methods build one table per group when asked.
 */
package com.mirevik.im.database;

import android.database.sqlite.SQLiteDatabase;

import com.mirevik.im.model.Table;
import com.mirevik.sqlite.Initializer;

public class DatabaseInitializer
	implements Initializer
{
	private long userID;

		public DatabaseInitializer(long userID)
	{
		this.userID = userID;
	}

	public long getUserID()  
	{
		return userID;
	}

		/**
		 * Appends the user id, so user 1001 gets "loyoim-1001" and each account keeps its data in
		 * its own file.
		 */
		public String name()
	{
		return "loyoim-" + userID;
	}

	/**
	 * A group message table has the same columns as FRIENDMSG, but the index names are built from
	 * tableName, so several group tables can exist side by side.
	 */
	public static void createTableGroupMessage(SQLiteDatabase db,String tableName){
		StringBuilder SQL = new StringBuilder(1024);
		SQL.append("create table if not exists ").append(tableName).append("(");
		SQL.append("OBJID                INTEGER PRIMARY KEY autoincrement,");		
		SQL.append("MID                  varchar(36)         not null,");
		SQL.append("SESSIONID            INTEGER             not null,");
		SQL.append("FROMID               INTEGER             not null,");
		SQL.append("TRADECODE            INTEGER             not null,");
		SQL.append("MSGTYPE              INTEGER             not null,");
		SQL.append("CONTENT              text                not null,");
		SQL.append("EXTCOL1              text               ,");
		SQL.append("EXTCOL2              text               ,");
		SQL.append("OCCTIME              varchar(19)         not null,");
		SQL.append("CRTTIME              char(19)            not null,");
		SQL.append("STAT                 CHAR(1)             not null");
		SQL.append(")");
		db.execSQL(SQL.toString());
		SQL.setLength(0);
		// OBJID is already unique, so this index adds no constraint; it orders each session's rows
		// newest first.
		SQL.append("create unique index if not exists UX_").append(tableName).append("_SID on ")
		.append(tableName).append(" (SESSIONID ASC,OBJID DESC)");
		db.execSQL(SQL.toString());
		SQL.setLength(0);
		// MID must be unique across the whole group table, not only within a session as in
		// FRIENDMSG, so inserting a repeated message id fails.
		SQL.append("create unique index if not exists UX_").append(tableName).append("_MID on ")
		.append(tableName).append(" (MID ASC)");
		db.execSQL(SQL.toString());
		new Table(tableName, 1).saveToDB(db);
	}
	/**
	 * Builds the name and then the table, returning the name for later queries; for group 42 it
	 * creates GM_42 with indexes UX_GM_42_SID and UX_GM_42_MID.
	 */
	public static	String createTableGroupMessage(SQLiteDatabase db,long groupId)
	{
		String tableName = getTableNameOfGroupMessage(groupId);
		createTableGroupMessage(db,tableName);
		return tableName;
	}
	public static final String getTableNameOfGroupMessage(long groupId){
		StringBuilder sb = new StringBuilder(32);
		return sb.append("GM_").append(groupId).toString();
	}

	private void createTableLog(SQLiteDatabase db)
	{
		StringBuilder SQL = new StringBuilder(512);
		// NAME is the key and VERSION holds an integer, which matches the name and version pair
		// each create step passes to Table.saveToDB.
		SQL.append("create table if not exists TABLES (");
		SQL.append("NAME         varchar(50)     not null,");
		SQL.append("VERSION      INTEGER         not null,");
		SQL.append("CRTTIME      varchar(19)    not null,");
		SQL.append("primary key(NAME)");
		SQL.append(")");
		db.execSQL(SQL.toString());

	}

	private void createContacterVerifyTable(SQLiteDatabase db)
	{
		StringBuilder SQL = new StringBuilder(1024);
		// UID is the primary key, so each user has at most one verification row and a newer one
		// must replace it.
		SQL.append("create table if not exists VERIFY (");
		SQL.append("UID          INTEGER         not null,");
		SQL.append("TC           INTEGER            ,");
		SQL.append("ST           text,");
		SQL.append("MI           text,");
		SQL.append("VFD          text,");
		SQL.append("STATUS       INTEGER,");
		SQL.append("READED    INTEGER not null, ");
		SQL.append("FROMUID          INTEGER,");
		SQL.append("primary key(UID)");
		SQL.append(")");
		db.execSQL(SQL.toString());
		SQL.setLength(0);
		SQL.append("create index if not exists IX_VERIFY_ST on VERIFY (ST  DESC)");
		db.execSQL(SQL.toString());
		new Table("VERIFY", 1).saveToDB(db);
	}

	private void createTableUsers(SQLiteDatabase db)
	{
		StringBuilder SQL = new StringBuilder(1024);
		// UID is the key and UVER is required, so every cached user row carries a version number.
		SQL.append("create table if not exists USERS (");
		SQL.append("UID          INTEGER         not null,");
		SQL.append("SEX          char(1),");
		SQL.append("NICK         text            not null,");
		SQL.append("ACC          varchar(30),");
		SQL.append("PHONE        varchar(16) ,");
		SQL.append("LANGUAGE     varchar(6),");
		SQL.append("BIRTHDAY     varchar(10),");
		SQL.append("EMAIL        text,");
		SQL.append("AVATARD      text,");
		SQL.append("AVATAR       text,");
		SQL.append("DEPTID       INTEGER,");
		SQL.append("UVER         INTEGER         not null,");
		SQL.append("SIGNINFO     text,");
		SQL.append("ADDRESS      text,");
		SQL.append("primary key(UID)");
		SQL.append(")");
		db.execSQL(SQL.toString());
		SQL.setLength(0);

		// The indexes on ACC and PHONE are not unique, so two rows may share an account or phone
		// value.
		SQL.append("create  index if not exists IX_USER_ACC on USERS (ACC ASC)");
		db.execSQL(SQL.toString());
		SQL.setLength(0);

		SQL.append("create  index if not exists IX_USER_PHONE on USERS (PHONE ASC)");
		db.execSQL(SQL.toString());
		new Table("USERS", 1).saveToDB(db);
	}

	private void createTableFriends(SQLiteDatabase db)
	{
		StringBuilder SQL = new StringBuilder(1024);
		// SESSIONID is the key, and the unique index on FRIENDID below allows at most one session
		// per friend.
		SQL.append("create table if not exists FRIENDS (");
		SQL.append("SESSIONID            INTEGER       not null,");
		SQL.append("FRIENDID             INTEGER       not null,");
		SQL.append("TRANS                INTEGER ,      ");		
		SQL.append("STAT                 char(1)       not null,");
		SQL.append("REMARK               text,");
		SQL.append("UPTIME               char(19)      not null,");
		SQL.append("CRTTIME              char(19)      not null,");
		SQL.append("primary key (SESSIONID))");
		db.execSQL(SQL.toString());
		SQL.setLength(0);
		SQL.append("create unique index if not exists UX_FR_USER on FRIENDS (FRIENDID ASC)");
		db.execSQL(SQL.toString());
		new Table("FRIENDS", 1).saveToDB(db);
	}

	private void createTableBlacklist(SQLiteDatabase db)
	{
		StringBuilder SQL = new StringBuilder(1024);
		// One row per blocked user, keyed by BLACKUID.
		SQL.append("create table if not exists BLACKLIST (");
		SQL.append("BLACKUID             INTEGER         not null,");
		SQL.append("REMARK               VARCHAR(60),");
		SQL.append("UPTIME               char(19)        not null,");
		SQL.append("CRTTIME              char(19)        not null,");
		SQL.append("primary key (BLACKUID)");
		SQL.append(")");
		db.execSQL(SQL.toString());
		new Table("BLACKLIST", 1).saveToDB(db);
	}

	private void createTableGroups(SQLiteDatabase db)
	{
		StringBuilder SQL = new StringBuilder(1024);
		// DATAVER and MEMBERVER are stored separately, so group details and the member list can
		// each carry their own version.
		SQL.append("create table if not exists GROUPS (");
		SQL.append("GID           INTEGER         not null,");
		SQL.append("NAME          VARCHAR(60),");
		SQL.append("AVATARD       text,");
		SQL.append("AVATAR        text,");
		SQL.append("NOTICE        text,");
		SQL.append("MNGERID       INTEGER         not null,");
		SQL.append("STAT          char(1)         not null,");
		SQL.append("DATAVER       INTEGER         not null,");
		SQL.append("MEMBERVER     INTEGER         not null,");
		SQL.append("TRANS         INTEGER         ,");		
		SQL.append("UPTIME        char(19)        not null,");
		SQL.append("CRTTIME       char(19)        not null,");
		SQL.append("primary key (GID)");
		SQL.append(")");
		db.execSQL(SQL.toString());
		new Table("GROUPS", 1).saveToDB(db);
	}

	private void createTableGroupMember(SQLiteDatabase db)
	{
		StringBuilder SQL = new StringBuilder(1024);
		SQL.append("create table if not exists GROUPMEMBER (");
		SQL.append("USERID               INTEGER        not null,");
		SQL.append("GROUPID              INTEGER        not null,");
		SQL.append("NICK                 varchar(60),");
		SQL.append("REMARK               VARCHAR(60),");
		SQL.append("CRTTIME              char(19)       not null,");
		SQL.append("STAT                 char(1)        not null,");
		// The key (USERID, GROUPID) serves lookups by user; the unique index below lists the same
		// pair with GROUPID first so members of one group can be read through an index.
		SQL.append("primary key (USERID, GROUPID)");
		SQL.append(")");
		db.execSQL(SQL.toString());
		SQL.setLength(0);
		SQL.append("create unique index if not exists IX_GROUPMEM_GU on GROUPMEMBER (GROUPID ASC,USERID ASC)");
		db.execSQL(SQL.toString());
		new Table("GROUPMEMBER", 1).saveToDB(db);
	}

	private void createTableSessionStat(SQLiteDatabase db)
	{
		StringBuilder SQL = new StringBuilder(1024);
		// The key (SESSIONID, STYPE) lets the same id appear once for each session type. The
		// last-message columns may be null, so a row can exist before any message, while UNREADCN
		// and ISTOP must always be set.
		SQL.append("create table if not exists SESSIONSTAT (");
		SQL.append("SESSIONID            INTEGER            not null,");
		SQL.append("STYPE                INTEGER            not null,");
		SQL.append("MID                  VARCHAR(32)        ,");
		SQL.append("FROMID               INTEGER            ,");
		SQL.append("TRADECODE            INTEGER            ,");
		SQL.append("MSGTYPE              INTEGER            ,");
		SQL.append("CONTENT              text               ,");
		SQL.append("EXTCOL1              text               ,");
		SQL.append("OCCTIME              varchar(19)        ,");
		SQL.append("CRTTIME              varchar(19)        ,");
		SQL.append("STAT                 CHAR(1)            ,");
		SQL.append("UNREADCN             INTEGER            not null,");
		SQL.append("ISTOP                INTEGER            not null,");
		SQL.append("primary key (SESSIONID,STYPE)");
		SQL.append(")");
		db.execSQL(SQL.toString());
		SQL.setLength(0);
		// Sorting on ISTOP first puts pinned sessions ahead of all others, and each group is then
		// ordered by newest OCCTIME.
		SQL.append("create  index if not exists IX_OCCTIME on SESSIONSTAT (ISTOP DESC,OCCTIME DESC)");
		db.execSQL(SQL.toString());
		new Table("SESSIONSTAT", 1).saveToDB(db);
	}

	private void createTableFriendMsg(SQLiteDatabase db)
	{
		StringBuilder SQL = new StringBuilder(1024);
		// OBJID autoincrement gives the order of insertion; SQLite does not enforce VARCHAR
		// lengths, so the 32 here and the 36 in the group tables only document the expected size.
		SQL.append("create table if not exists FRIENDMSG (");
		SQL.append("OBJID                INTEGER PRIMARY KEY autoincrement,");
		SQL.append("MID                  VARCHAR(32)        not null,");
		SQL.append("SESSIONID            INTEGER            not null,");
		SQL.append("FROMID               INTEGER            not null,");
		SQL.append("TRADECODE            INTEGER            not null,");
		SQL.append("MSGTYPE              INTEGER            not null,");
		SQL.append("CONTENT              text               not null,");
		SQL.append("EXTCOL1              text               ,");
		SQL.append("EXTCOL2              text               ,");
		SQL.append("OCCTIME              varchar(19)        not null,");
		SQL.append("CRTTIME              char(19)           not null,");
		SQL.append("STAT                 CHAR(1)            not null");
		SQL.append(")");
		db.execSQL(SQL.toString());
		SQL.setLength(0);
		SQL.append("create unique index if not exists UX_FM_SESSION on FRIENDMSG (SESSIONID ASC,OBJID DESC)");
		db.execSQL(SQL.toString());
		SQL.setLength(0);
		// A message id may repeat in different sessions, but a second insert of the same
		// (SESSIONID, MID) pair is rejected.
		SQL.append("create unique index if not exists UX_FM_MSGID on FRIENDMSG (SESSIONID ASC,MID ASC)");
		db.execSQL(SQL.toString());
		new Table("FRIENDMSG", 1).saveToDB(db);
	}

	private void createTableUserRemarks(SQLiteDatabase db){
		StringBuilder SQL = new StringBuilder(1024);
		SQL.append("create table if not exists USERREMARKS (");
		// An INTEGER PRIMARY KEY column becomes the SQLite rowid, so each user id holds at most
		// one saved nickname.
		SQL.append("USERID                INTEGER PRIMARY KEY ,");
		SQL.append("NICK              text             ");
		SQL.append(")");
		db.execSQL(SQL.toString());
		new Table("USERREMARKS", 1).saveToDB(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// TABLES is created first, before any step that calls Table.saveToDB.
		createTableLog(db);
		createContacterVerifyTable(db);
		createTableUsers(db);
		createTableFriends(db);
		createTableBlacklist(db);
		createTableGroups(db);
		createTableGroupMember(db);
		createTableSessionStat(db);
		createTableFriendMsg(db);
		createTableUserRemarks(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only logs the call and changes no tables; since version() returns 1, this stays so until
		// that number is raised.
		System.out.println("enter on onUpgrade!");
	}

	@Override
	public int version()
	{
		
		return 1;
	}

}
