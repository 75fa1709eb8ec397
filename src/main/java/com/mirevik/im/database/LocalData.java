/*
 * Keeps the client's local SQLite data and its in-memory caches in step. The data covers
 * verification requests, the blacklist, users, contacts, groups and members, per-session
 * statistics, friend messages and one message table per group. Most methods get the shared
 * template from DatabaseContext.template(). Writes that span several tables run inside
 * executeInTransaction callbacks, and the helpers that take an SQLiteDatabase reuse that open
 * handle. Saves mostly run an update first and insert when the update reports fewer than one row.
 * Lookups read the Hashtable caches before querying and refill them from the cursor mappers, group
 * message tables are created lazily and recorded in groupMessageTables, and cacheReset empties the
 * caches and reloads remarks from USERREMARKS.
 */
package com.mirevik.im.database;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.mirevik.common.DatePattern;
import com.mirevik.common.DateUtil;
import com.mirevik.im.client.MessageTradeCode;
import com.mirevik.im.model.Blacklist;
import com.mirevik.im.model.Contacter;
import com.mirevik.im.model.ContacterVerify;
import com.mirevik.im.model.Group;
import com.mirevik.im.model.GroupMember;
import com.mirevik.im.model.SessionMessage;
import com.mirevik.im.model.SessionStat;
import com.mirevik.im.model.User;
import com.mirevik.sqlite.EachStatus;
import com.mirevik.sqlite.ResultSetExtractor;
import com.mirevik.sqlite.RowMapper;
import com.mirevik.sqlite.SQLiteCallback;
import com.mirevik.sqlite.SQLiteTemplate;
import com.mirevik.sqlite.TransactionCallback;
import com.mirevik.sqlite.TransactionStatus;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 顶层数据类
 *
 */

public class LocalData {
	// 群组的消息表
	private static final ConcurrentHashMap<String, String> groupMessageTables;
	/**
	 * Remark text keyed by user ID, mirroring the USERREMARKS table. getFriendNick and
	 * getGroupUserNick read only this map, not the table, so it must be loaded by cacheReset
	 * before those return remarks. saveUserRemark and saveUserRemarks change the map together with
	 * the table. A ConcurrentHashMap accepts no null key or value.
	 */
	private static ConcurrentHashMap<Long, String> userRemarks; // 用户备注
	// 缓存
	private static Hashtable<Long, User> myUsers; // 缓存用户
	/**
	 * Groups keyed by group ID. saveGroup, saveGroupNoload and saveMyGroupList put the caller's
	 * own Group object here, so later changes the caller makes to that object are what
	 * queryGroupWithGroupID returns. saveGroupStat edits the cached object in place.
	 */
	private static Hashtable<Long, Group> myGroups; // 缓存我的群
	/**
	 * Contacts keyed by session ID. It is filled together with myContactersWithUserID by
	 * toContacterFromCursor and by the contact save methods, and only when the contact carries a
	 * User. The two maps are cleared and pruned together in deleteContacter, saveMyContacterList
	 * and cacheReset.
	 */
	private static Hashtable<Long, Contacter> myContactersWithSessionID; // 缓存通讯录
	/**
	 * Holds the same Contacter objects keyed by the friend's user ID, read first by
	 * queryContacterWithUserID. Each Hashtable call is synchronized on its own, but a get followed
	 * by a put in the lookups is not one atomic step.
	 */
	private static Hashtable<Long, Contacter> myContactersWithUserID; // 缓存通讯录

	static {
		// Every cache starts empty. Nothing is loaded here; userRemarks is filled from the table
		// only when cacheReset runs.
		userRemarks = new ConcurrentHashMap<Long, String>();
		myUsers = new Hashtable<Long, User>();
		myGroups = new Hashtable<Long, Group>();
		myContactersWithSessionID = new Hashtable<Long, Contacter>();
		myContactersWithUserID = new Hashtable<Long, Contacter>();
		// Keys are group message table names and the value is only a presence marker. A key means
		// that createTableGroupMessage has already been called for that table in this process, so
		// saveGroupMessage and getTableOfSession skip the call. deleteGroup and cacheReset remove
		// keys so that the next use calls it again.
		groupMessageTables = new ConcurrentHashMap<String, String>();
	}

	/**
	 * 保存验证消息
	 * 
	 * @param verify
	 */
	public static void saveContacterVerify(final ContacterVerify verify) {
		// Inserts the verify row first. If the insert raises a constraint violation, it updates
		// the existing row for that UID instead. The update excludes rows whose MI already equals
		// the new message ID, so a second delivery of the same message changes nothing. Any other
		// exception returns false before the user is saved.
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		sqLiteTemplate.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean execute(SQLiteDatabase sqLiteDatabase,
					TransactionStatus status) throws SQLiteException {
				try {
					// 插入记录
					sqLiteTemplate
							.executeUpdate(
									sqLiteDatabase,
									"insert into VERIFY(UID,TC,ST,MI,VFD,STATUS,FROMUID,READED)values(?,?,?,?,?,?,?,?)",
									new Object[] {
											verify.getUser().getUserID(),
											verify.getTradeCode(),
											verify.getOccurTime(),
											verify.getMessageID(),
											verify.getVerifyData(),
											verify.getStatus(),
											verify.getFromUserID(),
											verify.isReaded() ? 1 : 0 });
				} catch (SQLiteConstraintException de) {
					// 重复键异常
					// 插入键存在更新
					try {
						sqLiteTemplate
								.executeUpdate(
										sqLiteDatabase,
										"update VERIFY set ST=?,MI=?,VFD=?,STATUS=?,FROMUID=? ,READED=? where UID = ? and MI <> ?",
										new Object[] {
												verify.getOccurTime(),
												verify.getMessageID(),
												verify.getVerifyData(),
												verify.getStatus(),
												verify.getFromUserID(),
												verify.isReaded() ? 1 : 0,
												verify.getUser().getUserID(),
												verify.getMessageID() });
					} catch (SQLiteException e) {
						// A failed fallback update is only printed. Execution continues to the
						// user save, and the callback still returns true.
						e.printStackTrace();
					}
				} catch (Exception e) {
					// Only exceptions other than SQLiteConstraintException reach this branch,
					// including one thrown by verify.getUser() being null in the parameter list.
					// The status gets setRollback and the user is not saved.
					status.setRollback();
					return false;
				}

				// The user goes through saveUser, which runs its own template execute callback,
				// instead of saveUserWithDB with this transaction's sqLiteDatabase as
				// saveMyBlacklist does.
				if (verify.getUser() != null)
					LocalData.saveUser(verify.getUser());
				return true;
			}

		});
	}

	/**
	 * 删除验证信息
	 * 
	 * @param userID
	 *            发起验证的用户ID
	 */
	public static void deleteContacterVerify(long userID) {
		// Deletes only by the UID column; rows where this user appears as FROMUID stay. Errors are
		// printed and swallowed, so the caller cannot tell whether anything was removed.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			sqLiteTemplate.executeUpdate("delete from VERIFY where UID = ?",
					new Object[] { userID });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新验证信息的状态
	 * 
	 * @param userID
	 * @param status
	 */
	public static void updateContacterVerifyStatus(long userID, int status) {
		// Matches the user in either column, so every request made by that user or sent from that
		// user gets the new status in one statement. Compare deleteContacterVerify, which matches
		// UID only.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			sqLiteTemplate
					.executeUpdate(
							"update VERIFY set STATUS=? where UID = ? or FROMUID=?",
							new Object[] { status, userID, userID });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 标识所有验证为已读
	 */
	public static void markAllContacterVerifyReaded() {
		// The READED<>1 filter limits the write to rows not yet marked. Under SQL comparison rules
		// a NULL READED is neither equal nor unequal to 1, so such a row is skipped both here and
		// by the count below; saveContacterVerify itself writes only 0 or 1.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			sqLiteTemplate
					.executeUpdate("update VERIFY set READED=1 where READED<>1");
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 未读验证消息数量
	 * 
	 * @return
	 */
	public static int totalContacterVerifyNotRead() {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// Counts with the same READED<>1 filter that markAllContacterVerifyReaded clears, so
			// right after that call this returns 0. A query failure also yields 0, the same as no
			// unread rows.
			return sqLiteTemplate.query(
					"select count(*) from VERIFY where READED<>1",
					new ResultSetExtractor<Integer>() {
						@Override
						public Integer extractData(Cursor resultSet)
								throws SQLiteException {
							// count(*) returns exactly one row even over an empty table, so this
							// branch is the normal path and the 0 below covers only an empty
							// cursor.
							if (resultSet.moveToNext()) {
								return resultSet.getInt(0);
							}

							return 0;
						}
					});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * 查询验证信息
	 * 
	 * @return
	 */
	public static List<ContacterVerify> queryContacterVerifyList() {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		// The inner join drops verify rows whose UID has no USERS row, so a request from a user
		// not yet stored is not listed. Rows come newest first by ST, the occurrence time exactly
		// as it was saved.
		StringBuilder sb = new StringBuilder(512);
		sb.append("select v.UID,v.TC,v.ST,v.MI,v.VFD,v.STATUS,v.READED,v.FROMUID, ");
		sb.append("u.SEX,u.NICK,u.ACC,u.PHONE,u.LANGUAGE,u.BIRTHDAY,");
		sb.append("u.EMAIL,u.AVATARD,u.AVATAR,u.DEPTID,u.UVER,u.SIGNINFO,u.ADDRESS ");
		sb.append("from VERIFY v ");
		sb.append("inner join users u on u.uid=v.UID order by v.ST DESC");

		try {
			return sqLiteTemplate.query(sb.toString(),
					new RowMapper<ContacterVerify>() {
						@Override
						public ContacterVerify mapRow(Cursor resultSet,
								int arg1, EachStatus arg2)
								throws SQLiteException {
							// Columns are found by name rather than position, so the SELECT order
							// does not matter here. If any getter throws, the error is printed and
							// the partly filled ContacterVerify is still returned in the list.
							ContacterVerify cv = new ContacterVerify();
							try {
								cv.setTradeCode(resultSet.getInt(resultSet
										.getColumnIndex("TC")));
								cv.setOccurTime(resultSet.getString(resultSet
										.getColumnIndex("ST")));
								cv.setMessageID(resultSet.getString(resultSet
										.getColumnIndex("MI")));
								cv.setVerifyData(resultSet.getString(resultSet
										.getColumnIndex("VFD")));
								cv.setStatus(resultSet.getInt(resultSet
										.getColumnIndex("STATUS")));
								cv.setReaded(resultSet.getInt(resultSet
										.getColumnIndex("READED")) == 1);
								cv.setFromUserID(resultSet.getLong(resultSet
										.getColumnIndex("FROMUID")));

								// 用户信息
								User user = new User();
								user.setUserID(resultSet.getLong(resultSet
										.getColumnIndex("UID")));
								user.setSex(resultSet.getString(resultSet
										.getColumnIndex("SEX")));
								user.setNick(resultSet.getString(resultSet
										.getColumnIndex("NICK")));
								user.setAccount(resultSet.getString(resultSet
										.getColumnIndex("ACC")));
								user.setPhone(resultSet.getString(resultSet
										.getColumnIndex("PHONE")));
								user.setLanguage(resultSet.getString(resultSet
										.getColumnIndex("LANGUAGE")));
								user.setBirthday(resultSet.getString(resultSet
										.getColumnIndex("BIRTHDAY")));
								user.setEmail(resultSet.getString(resultSet
										.getColumnIndex("EMAIL")));
								user.setAvatarDownload(resultSet
										.getString(resultSet
												.getColumnIndex("AVATARD")));
								user.setAvatar(resultSet.getString(resultSet
										.getColumnIndex("AVATAR")));
								user.setDeptID(resultSet.getLong(resultSet
										.getColumnIndex("DEPTID")));
								user.setUserVersion(resultSet.getLong(resultSet
										.getColumnIndex("UVER")));
								user.setSignInfo(resultSet.getString(resultSet
										.getColumnIndex("SIGNINFO")));
								user.setAddress(resultSet.getString(resultSet
										.getColumnIndex("ADDRESS")));

								cv.setUser(user);

								// Each mapped row refreshes the user cache, replacing any User
								// already cached for that ID with this freshly read object.
								myUsers.put(user.getUserID(), user);
							} catch (Exception e) {
								e.printStackTrace();
							}

							return cv;
						}
					});
		} catch (SQLiteException e) {
		}

		// Reached only when the query throws. The exception is dropped without printing and
		// callers get null rather than an empty list, so they must check for null.
		return null;
	}

	/**
	 * 保存黑名单实体
	 * 
	 * @param blacklist
	 */
	public static void saveBlacklist(Blacklist blacklist) {
		// Missing times are filled before the write. The create time defaults to the current time
		// formatted with DatePattern.LongDate, and the update time copies it, so a new entry
		// starts with both equal.
		if (blacklist.getCreateTime() == null)
			blacklist.setCreateTime(DateUtil.formatDateTime(new Date(), DatePattern.LongDate));
		if (blacklist.getUpdateTime() == null)
			blacklist.setUpdateTime(blacklist.getCreateTime());

		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		// 插入
		try {

			// A plain insert with no update fallback. If it throws, the error is printed and the
			// user is not saved either, because saveUser sits inside the same try after the
			// insert.
			sqLiteTemplate
					.executeUpdate(
							"insert into BLACKLIST(BLACKUID,REMARK,UPTIME,CRTTIME)values(?,?,?,?)",
							new Object[] { blacklist.getBlackUserID(),
									blacklist.getRemark(),
									blacklist.getUpdateTime(),
									blacklist.getCreateTime() });

			if (blacklist.getUser() != null)
				saveUser(blacklist.getUser());
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 保存我的黑名单
	 * 
	 * @param blacklists
	 */
	public static void saveMyBlacklist(final List<Blacklist> blacklists) {
		// Replaces the whole blacklist inside one transaction: every row is deleted, then each
		// entry is inserted. A failed insert for one entry is printed and the loop continues, so
		// the remaining entries are still stored. An empty list leaves the table empty.
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		// 在事务中完成
		sqLiteTemplate.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean execute(SQLiteDatabase sqLiteDatabase,
					TransactionStatus status) throws SQLiteException {
				// This delete is outside any try, so an SQLiteException here leaves the callback
				// before any insert runs and reaches executeInTransaction.
				sqLiteTemplate.executeUpdate(sqLiteDatabase,
						"delete from BLACKLIST");

				for (Blacklist blacklist : blacklists) {
					if (blacklist.getCreateTime() == null)
						blacklist.setCreateTime(DateUtil.formatDateTime(new Date(), DatePattern.LongDate));
					if (blacklist.getUpdateTime() == null)
						blacklist.setUpdateTime(blacklist.getCreateTime());
					// 插入
					try {
						sqLiteTemplate
								.executeUpdate(
										sqLiteDatabase,
										"insert into BLACKLIST(BLACKUID,REMARK,UPTIME,CRTTIME)values(?,?,?,?)",
										new Object[] {
												blacklist.getBlackUserID(),
												blacklist.getRemark(),
												blacklist.getUpdateTime(),
												blacklist.getCreateTime() });
						// Uses saveUserWithDB with this transaction's database, so the user row is
						// written through the same handle as the blacklist row. It also puts the
						// user into myUsers.
						if (blacklist.getUser() != null)
							LocalData.saveUserWithDB(sqLiteDatabase,
									blacklist.getUser());
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
				}

				return true;
			}

		});

	}

	/**
	 * 从黑名单移除
	 * 
	 * @param userID
	 */
	public static void deleteBlackList(long userID) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// Only the BLACKLIST row is removed. The USERS row written when the entry was saved
			// stays, and so does the myUsers entry.
			sqLiteTemplate.executeUpdate(
					"delete from BLACKLIST where BLACKUID = ?",
					new Object[] { userID });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询黑名单
	 * 
	 * @return
	 */
	public static List<Blacklist> queryBlackList() {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		// Same join shape as the verify list but read by position: 0 to 3 are the blacklist
		// columns and 4 to 17 the user columns in SELECT order, so changing the SELECT means
		// changing the indices in the mapper too. Unlike the verify list, users read here are not
		// put into myUsers.
		StringBuilder sb = new StringBuilder(512);
		sb.append("select b.BLACKUID,b.REMARK,b.UPTIME,b.CRTTIME, ");
		sb.append("u.UID,u.SEX,u.NICK,u.ACC,u.PHONE,u.LANGUAGE,u.BIRTHDAY,");
		sb.append("u.EMAIL,u.AVATARD,u.AVATAR,u.DEPTID,u.UVER,u.SIGNINFO,u.ADDRESS ");
		sb.append("from BLACKLIST b ");
		sb.append("inner join users u on u.uid=b.BLACKUID order by b.CRTTIME DESC");

		try {
			return sqLiteTemplate.query(sb.toString(),
					new RowMapper<Blacklist>() {
						@Override
						public Blacklist mapRow(Cursor resultSet, int arg1,
								EachStatus arg2) throws SQLiteException {
							Blacklist blacklist = new Blacklist();
							blacklist.setBlackUserID(resultSet.getLong(0));
							blacklist.setRemark(resultSet.getString(1));
							blacklist.setUpdateTime(resultSet.getString(2));
							blacklist.setCreateTime(resultSet.getString(3));

							User user = new User();
							blacklist.setUser(user);

							user.setUserID(resultSet.getLong(4));
							user.setSex(resultSet.getString(5));
							user.setNick(resultSet.getString(6));
							user.setAccount(resultSet.getString(7));
							user.setPhone(resultSet.getString(8));
							user.setLanguage(resultSet.getString(9));
							user.setBirthday(resultSet.getString(10));
							user.setEmail(resultSet.getString(11));
							user.setAvatarDownload(resultSet.getString(12));
							user.setAvatar(resultSet.getString(13));
							user.setDeptID(resultSet.getLong(14));
							user.setUserVersion(resultSet.getLong(15));
							user.setSignInfo(resultSet.getString(16));
							user.setAddress(resultSet.getString(17));

							return blacklist;
						}
					});
		} catch (SQLiteException e) {
		}

		// Null rather than an empty list when the query throws; the exception is dropped without
		// printing.
		return null;
	}

	/**
	 * Updates or inserts a USERS row using the caller's database handle: update by UID first, and
	 * insert when the update reports fewer than one row. The cache is written before any SQL runs,
	 * so even when both statements fail myUsers holds the new object. The update writes no
	 * AVATARD; only the insert does. Returns false only on SQLiteException.
	 */
	private static boolean saveUserWithDB(SQLiteDatabase sqLiteDatabase,
			User user) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// 先缓存
			myUsers.put(user.getUserID(), user);

			long cn = sqLiteTemplate
					.executeUpdate(
							sqLiteDatabase,
							"update USERS set SEX=?,NICK=?,ACC=?,PHONE=?,LANGUAGE=?," +
							"BIRTHDAY=?,"
									+ " EMAIL=?,AVATAR=?,DEPTID=?,UVER=?,SIGNINFO=?,ADDRESS=? where UID = ?",
							new Object[] { user.getSex(), user.getNick(),
									user.getAccount(), user.getPhone(),
									user.getLanguage(), user.getBirthday(),
									user.getEmail(), user.getAvatar(),
									user.getDeptID(), user.getUserVersion(),
									user.getSignInfo(), user.getAddress(),
									user.getUserID() });
			// Example: a user already stored matches one row, cn is 1 and no insert follows. A
			// user not yet stored matches none, cn is 0, and the insert writes all 14 columns.
			if (cn < 1) {
				sqLiteTemplate
						.executeUpdate(
								sqLiteDatabase,
								"insert into USERS(UID,SEX,NICK,ACC,PHONE," +
								"LANGUAGE,BIRTHDAY,EMAIL," +
								" AVATARD,AVATAR,DEPTID,UVER,SIGNINFO,ADDRESS)" +
								"values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								new Object[] { user.getUserID(),
										user.getSex(), user.getNick(),
										user.getAccount(), user.getPhone(),
										user.getLanguage(), user.getBirthday(),
										user.getEmail(),
										user.getAvatarDownload(),
										user.getAvatar(), user.getDeptID(),
										user.getUserVersion(),
										user.getSignInfo(), user.getAddress(),
										});
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 更新用户语言
	 * 
	 * @param lang
	 * @param userID
	 */
	public static void updateUserLanguage(String lang, long userID) {
		// Writes only the table. A User already in myUsers keeps its old language until that entry
		// is replaced or the cache is cleared by cacheReset.
		try {
			SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
			sqLiteTemplate
					.executeUpdate(
							"update USERS set LANGUAGE=? where UID=?",
							new Object[] { lang,
									userID });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 保存用户实体
	 * 
	 * @param user
	 */
	public static void saveUser(final User user) {
		// Wraps saveUserWithDB in a template execute callback so that it receives a database
		// handle. Its true or false result is not passed back; the caller gets no signal of
		// failure.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		sqLiteTemplate.execute(new SQLiteCallback<Boolean>() {
			@Override
			public Boolean execute(SQLiteDatabase sqLiteDatabase)
					throws SQLiteException {
				return saveUserWithDB(sqLiteDatabase, user);
			}
		});
	}

	/**
	 * 设置会话置顶
	 * 
	 * @param sessionID
	 * @param stype
	 * @param isTop
	 */
	public static void setSessionTop(long sessionID, int stype, boolean isTop) {
		// Updates the top flag if the session row exists and otherwise inserts one. The inserted
		// row sets UNREADCN to 0 and writes no MID value. getSessionStatusList only lists rows
		// whose MID is non-null and non-empty, while getSessionStatus has no such filter.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			long c = sqLiteTemplate
					.executeUpdate(
							"update SESSIONSTAT set ISTOP=? where SESSIONID=? and STYPE=?",
							new Object[] { isTop ? 1 : 0, sessionID, stype });

			// The update matched no row for this session and type, so this is the first time the
			// session has any stat.
			if (c < 1) {
				sqLiteTemplate
						.executeUpdate(
								"insert into SESSIONSTAT(SESSIONID,STYPE," +
								"UNREADCN,ISTOP)values(?,?,0,?)",
								new Object[] { sessionID, stype,
										isTop ? 1 : 0 });
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询会话的置顶状态
	 * 
	 * @param sessionID
	 * @param sType
	 * @return
	 */
	public static boolean querySessionTop(long sessionID, int sType) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		// There is no try here, so an SQLiteException from the query reaches the caller. A missing
		// row counts as not pinned, and so does any ISTOP value other than 1.
		return sqLiteTemplate
				.query("select ISTOP from SESSIONSTAT where SESSIONID=? and STYPE=?",
						new Object[] { sessionID, sType },
						new ResultSetExtractor<Boolean>() {
							@Override
							public Boolean extractData(Cursor resultSet)
									throws SQLiteException {
								int i = 0;
								if (resultSet.moveToFirst()) {
									i = resultSet.getInt(resultSet
											.getColumnIndex("ISTOP"));
								}

								return i == 1 ? true : false;
							}
						}).booleanValue();

	}

	/**
	 * 查询未读数
	 * 
	 * @param sessionID
	 * @param stype
	 *            1好友,群2
	 * @return
	 */
	public static int getSessionUnreadNumbers(long sessionID, int stype) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// Returns 0 both for a session with no SESSIONSTAT row and when the query fails, so
			// callers cannot tell these cases apart from a session with zero unread messages.
			return sqLiteTemplate.query(
					"select UNREADCN from SESSIONSTAT where SESSIONID=? and STYPE=?",
					new Object[] { sessionID, stype },
					new ResultSetExtractor<Integer>() {
						@Override
						public Integer extractData(Cursor resultSet)
								throws SQLiteException {
							if (resultSet.moveToNext()) {
								return resultSet.getInt(0);
							}
							return 0;
						}
					});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * 查询用户所有消息
	 * 
	 * @param userID
	 * @return
	 */
	public static List<SessionMessage> queryChatMsgByUserID(long userID) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		// Reads FRIENDMSG by position after select *, so the indices depend on the table's column
		// order: content at 6, EXTCOL1 at 7, occurrence and create times at 9 and 10, status at
		// 11, with 8 not read. Rows come in ascending OBJID. There is no try, so query errors
		// reach the caller.
		return sqLiteTemplate
				.query("select * from FRIENDMSG where SESSIONID=? order by SESSIONID,OBJID",
						new Object[] { userID },
						new RowMapper<SessionMessage>() {
							@Override
							public SessionMessage mapRow(Cursor resultSet,
									int row, EachStatus arg2)
									throws SQLiteException {
								SessionMessage m = new SessionMessage();
								m.setRowid(resultSet.getLong(0));
								m.setMessageID(resultSet.getString(1));
								m.setSessionID(resultSet.getLong(2));
								m.setFromUserID(resultSet.getLong(3));
								m.setTradeCode(resultSet.getInt(4));
								m.setMessageType(resultSet.getInt(5));
								m.setContent(resultSet.getString(6));
								m.setOccurTime(resultSet.getString(9));
								m.setCreateTime(resultSet.getString(10));
								m.setStatus(resultSet.getInt(11));
								m.setExtendCol1(resultSet.getString(7));
								return m;
							}
						});
	}

	/**
	 * 标识会话已读
	 * 
	 * @param sessionID
	 */
	public static void markedSessionRead(long sessionID, int sType) {
		// Zeroes only the stat counter; message rows carry no read flag in this code.
		// totalSessionUnread drops by the amount cleared.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			sqLiteTemplate
					.executeUpdate(
							"update SESSIONSTAT set UNREADCN=0 where SESSIONID=? and STYPE=?",
							new Object[] { sessionID, sType });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除会话
	 * 
	 * @param sid
	 *            好友sid为好友id;群sid为群id
	 * @param type
	 */
	public static void deleteSession(final long sid, final int type) {
		// Removes the session's stat row and then its messages by type. Type 1 deletes that
		// session's FRIENDMSG rows. Type 2 deletes every row of the table named for the group ID,
		// with no WHERE clause, and keeps the table itself. Any other type deletes only the stat
		// row.
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		sqLiteTemplate.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean execute(SQLiteDatabase sqLiteDatabase,
					TransactionStatus status) throws SQLiteException {
				try {
					sqLiteTemplate.executeUpdate(sqLiteDatabase,
							"delete from SESSIONSTAT where SESSIONID=? and STYPE=?",
							new Object[] { sid, type });
					if (type == 1)
						sqLiteTemplate.executeUpdate(sqLiteDatabase,
								"delete from FRIENDMSG where SESSIONID=?",
								new Object[] { sid });
					else if (type == 2)
						sqLiteTemplate
								.executeUpdate(
										sqLiteDatabase,
										"delete from "
												+ DatabaseInitializer
														.getTableNameOfGroupMessage(sid));
				} catch (SQLiteException e) {
					e.printStackTrace();
				}

				return true;
			}
		});

	}

	/**
	 * Maps the 12-column SELECT shared by getSessionStatus and getSessionStatusList, in this
	 * order: 0 SESSIONID, 1 STYPE, 2 to 9 the last message's fields, 10 UNREADCN and 11 ISTOP.
	 * Column 1 feeds both the stat's type and the message's stype. The stat's create time is the
	 * row's CRTTIME, which only the insert in updateSessionStat writes.
	 */
	private static SessionStat toSessionStatFromCursor(Cursor resultSet) {
		SessionStat stat = new SessionStat();
		stat.setSessionID(resultSet.getLong(0));
		stat.setSessionType(resultSet.getInt(1));

		// 暂存会话消息
		SessionMessage message = new SessionMessage();
		message.setSessionID(stat.getSessionID());
		message.setMessageID(resultSet.getString(2));
		message.setFromUserID(resultSet.getLong(3));
		message.setTradeCode(resultSet.getInt(4));
		message.setMessageType(resultSet.getInt(5));
		message.setStype(resultSet.getInt(1));
		message.setContent(resultSet.getString(6));
		message.setOccurTime(resultSet.getString(7));
		message.setCreateTime(resultSet.getString(8));
		message.setStatus(resultSet.getInt(9));
		stat.setSessionMessage(message);
		// 其他属性
		stat.setUnreadNumber(resultSet.getInt(10));
		stat.setTop(resultSet.getInt(11) == 1);
		stat.setCreateTime(message.getCreateTime());

		return stat;
	}

	/**
	 * 获取会话状态
	 * 
	 * @param sessionID
	 *            用户ID/群ID
	 * @param stype
	 *            1好友,群2
	 * @return
	 */
	public static SessionStat getSessionStatus(long sessionID, int stype) {
		// Returns null both for a missing row and on a query error. It does not filter on MID, so
		// a row created only by setSessionTop is returned here with empty message fields.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		StringBuilder sb = new StringBuilder(512);
		sb.append("select SESSIONID,STYPE,MID,FROMID,TRADECODE,MSGTYPE,CONTENT,");
		sb.append("     OCCTIME,CRTTIME,STAT,UNREADCN,ISTOP from SESSIONSTAT ");
		sb.append("     where SESSIONID=? and STYPE=?");

		try {
			return sqLiteTemplate.query(sb.toString(), new Object[] {
					sessionID, stype }, new ResultSetExtractor<SessionStat>() {
				@Override
				public SessionStat extractData(Cursor resultSet)
						throws SQLiteException {
					if (resultSet.moveToFirst()) {
						return toSessionStatFromCursor(resultSet);

					}

					return null;
				}
			});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取会话列表
	 * 
	 * @return
	 */
	public static List<SessionStat> getSessionStatusList() {
		// Pinned sessions come first, because ISTOP 1 sorts above 0 in descending order, and then
		// by OCCTIME descending within each part. Rows with no message ID are skipped.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		StringBuilder sb = new StringBuilder(512);
		sb.append("select SESSIONID,STYPE,MID,FROMID,TRADECODE,MSGTYPE,CONTENT,");
		sb.append("     OCCTIME,CRTTIME,STAT,UNREADCN,ISTOP from SESSIONSTAT ");
		sb.append("     where MID is not null and mid <> '' ");
		sb.append("     order by ISTOP DESC,OCCTIME DESC");

		try {
			List<SessionStat> list = sqLiteTemplate.query(sb.toString(),
					new RowMapper<SessionStat>() {
						@Override
						public SessionStat mapRow(Cursor resultSet, int row,
								EachStatus arg2) throws SQLiteException {
							return toSessionStatFromCursor(resultSet);
						}
					});
			return list;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 计算会话总未读数
	 * 
	 * @return
	 */
	public static int totalSessionUnread() {
		// Sums unread counters across every session type, friends and groups alike. A query error
		// gives 0.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			return sqLiteTemplate.query(
					"select SUM(UNREADCN) as CN  from SESSIONSTAT",
					new ResultSetExtractor<Integer>() {
						@Override
						public Integer extractData(Cursor resultSet)
								throws SQLiteException {
							if (resultSet.moveToNext()) {
								return resultSet.getInt(0);
							}

							return 0;
						}
					});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Reads the 14 user columns by position 0 to 13, in the order of the SELECT in
	 * queryUserFromUserID. It does not touch the cache; its caller does.
	 */
	private static User toUserFromCursor(Cursor resultSet) {
		User user = new User();
		user.setUserID(resultSet.getLong(0));
		user.setSex(resultSet.getString(1));
		user.setNick(resultSet.getString(2));
		user.setAccount(resultSet.getString(3));
		user.setPhone(resultSet.getString(4));
		user.setLanguage(resultSet.getString(5));
		user.setBirthday(resultSet.getString(6));
		user.setEmail(resultSet.getString(7));
		user.setAvatarDownload(resultSet.getString(8));
		user.setAvatar(resultSet.getString(9));
		user.setDeptID(resultSet.getLong(10));
		user.setUserVersion(resultSet.getLong(11));
		user.setSignInfo(resultSet.getString(12));
		user.setAddress(resultSet.getString(13));

		return user;
	}

	/**
	 * 根据用户ID查询用户实体
	 * 
	 * @param userID
	 * @return
	 */
	public static User queryUserFromUserID(long userID) {
		// Cache first. On a miss the long ID is appended to the SQL text rather than bound as a
		// parameter, and the first matching USERS row is mapped.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			User u = myUsers.get(userID);
			if (u != null)
				return u;
			
			// 查表得到
			u = sqLiteTemplate
					.query("select UID,SEX,NICK,ACC,PHONE,LANGUAGE,BIRTHDAY,EMAIL,AVATARD,"
							+ "AVATAR,DEPTID,UVER,SIGNINFO,ADDRESS from USERS where UID="
							+ userID, new ResultSetExtractor<User>() {
						@Override
						public User extractData(Cursor resultSet)
								throws SQLiteException {
							if (resultSet.moveToFirst()) {
								// 获取用户实体
								return toUserFromCursor(resultSet);
							}
							return null;
						}
					});

			// If the user is in neither the cache nor the table, this sends a broadcast with the
			// action shown and the ID under the extra "value", and returns null. Nothing is cached
			// for a miss, so every repeated call for the same unknown ID sends another broadcast
			// until the user is stored.
			if (u == null) { // 未获取到，广播通知下载
				Intent intent = new Intent(
						"com.mirevik.im.ACTION_NEWUSER_DOWNLOAD");
				intent.putExtra("value", userID);

				DatabaseContext.getContext().sendBroadcast(intent);
			} else
				myUsers.put(userID, u);

			return u;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 查询联系人是否通过
	 * 
	 * @param sessionID
	 * @param friendID
	 * @return
	 */
	public static boolean queryContacter(long sessionID, long friendID) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		// True only when a FRIENDS row for this exact pair of session and friend has STAT 2, the
		// same value getContacterList filters on. A missing row leaves st at 0 and gives false.
		// There is no try, so query errors reach the caller.
		boolean f = sqLiteTemplate.query(
				"select STAT from FRIENDS where SESSIONID=? and FRIENDID=?",
				new Object[] { sessionID, friendID },
				new ResultSetExtractor<Boolean>() {

					@Override
					public Boolean extractData(Cursor resultSet)
							throws SQLiteException {
						int st = 0;
						if (resultSet.moveToFirst()) {
							st = resultSet.getInt(resultSet
									.getColumnIndex("STAT"));
						}

						return st == 2;
					}
				});

		return f;
	}

	/**
	 * 保存联系人实体
	 * 
	 * @param contacter
	 */
	public static void saveContacter(final Contacter contacter) {
		// Writes the FRIENDS row and, if one is attached, the friend's USERS row in one
		// transaction. The FRIENDS update is matched on SESSIONID alone and rewrites FRIENDID too.
		// An update time defaults to the current time, and a missing create time copies the update
		// time.
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		sqLiteTemplate.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean execute(SQLiteDatabase sqLiteDatabase,
					TransactionStatus arg1) throws SQLiteException {
				try {
					if (contacter.getUpdateTime() == null)
						contacter.setUpdateTime(DateUtil.formatDateTime(new Date(), DatePattern.LongDate));
					if (contacter.getCreateTime() == null)
						contacter.setCreateTime(contacter.getUpdateTime());

					// 先更新
					long c = sqLiteTemplate
							.executeUpdate(
									sqLiteDatabase,
									"update FRIENDS set FRIENDID=?,STAT=?,REMARK=?,UPTIME=?,TRANS=? where SESSIONID=?",
									new Object[] { contacter.getFriendID(),
											contacter.getStatus(),
											contacter.getRemark(),
											contacter.getUpdateTime(),
											contacter.isTrans() ? 1 : 0,
											contacter.getSessionID() });
					if ( c < 1) {
						c = sqLiteTemplate
								.executeUpdate(
										sqLiteDatabase,
										"insert into FRIENDS(SESSIONID,FRIENDID,STAT,REMARK,UPTIME,CRTTIME,TRANS)"
												+ "values(?,?,?,?,?,?,?)",
										new Object[] {
												contacter.getSessionID(),
												contacter.getFriendID(),
												contacter.getStatus(),
												contacter.getRemark(),
												contacter.getUpdateTime(),
												contacter.getCreateTime(),
												contacter.isTrans() ? 1 : 0 });
					}

					User f = contacter.getUser();
					if (f != null) { // 同时更新朋友实体表字段
						myContactersWithSessionID.put(contacter.getSessionID(), contacter);
						myContactersWithUserID.put(contacter.getFriendID(), contacter);
						
						myUsers.put(f.getUserID(), f);

						// This narrower update writes only nick, language, avatar and department,
						// and sets UVER to 0 whatever the User's own version. The full 14-column
						// insert runs only for a user the update did not match.
						c = sqLiteTemplate.executeUpdate(sqLiteDatabase,
								"update USERS set NICK=?,LANGUAGE=?,AVATAR=?,DEPTID=?,UVER=0 where UID = ?",
								new Object[] { f.getNick(), f.getLanguage(),
										f.getAvatar(), f.getDeptID(),
										f.getUserID() });
						if (c < 1) {
							sqLiteTemplate
									.executeUpdate(
											sqLiteDatabase,
											"insert into USERS(UID,SEX,NICK,ACC,PHONE,LANGUAGE,BIRTHDAY,EMAIL,"
													+ " AVATARD,AVATAR,DEPTID,UVER,SIGNINFO,ADDRESS)"
													+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
											new Object[] { f.getUserID(),
													f.getSex(), f.getNick(),
													f.getAccount(),
													f.getPhone(),
													f.getLanguage(),
													f.getBirthday(),
													f.getEmail(),
													f.getAvatarDownload(),
													f.getAvatar(),
													f.getDeptID(),
													f.getUserVersion(),
													f.getSignInfo(),
													f.getAddress() });
						}
					}
				} catch (SQLiteException e) {
					// On error this returns false without calling setRollback. If the failure came
					// from the USERS statements, the caches above already hold the new objects.
					e.printStackTrace();
					return false;
				} 

				return true;
			}

		});
	}

	/**
	 * 保存我的联系人列表
	 * 
	 * @param contacters
	 */
	public static void saveMyContacterList(final List<Contacter> contacters) {
		// Syncs the whole friend list by marking and sweeping. A contact whose own status is 1 is
		// therefore deleted by the final delete, just like a contact missing from the list. A
		// friend whose FRIENDS row goes also loses its stat row of type 1. Contacts without a User
		// stay in the table but out of both contact caches.
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		// 在事务中完成
		sqLiteTemplate.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean execute(SQLiteDatabase sqLiteDatabase,
					TransactionStatus status) throws SQLiteException {
								long c = 0;
								
				// Marks every friend as a sweep candidate. Contacts in the list leave this state
				// when their update or insert writes their own STAT, and return to the caches.
				myContactersWithSessionID.clear();
				myContactersWithUserID.clear();
				// Example: FRIENDS holds sessions 5, 6 and 7, and the list brings 5 and 8, both
				// with status 2. After this line all three rows have STAT 1. The loop sets 5 back
				// to 2 and inserts 8, and the delete at the end removes 6 and 7 together with
				// their stat rows of type 1.
				sqLiteTemplate.executeUpdate(sqLiteDatabase, "update FRIENDS set stat = 1");
				
				for (Contacter contacter : contacters) {
					// An error for one contact is printed and the loop moves on. If the update
					// failed on an existing row, that row keeps STAT 1 and is removed by the
					// delete below.
					try {
						if (contacter.getUpdateTime() == null)
							contacter.setUpdateTime(DateUtil.formatDateTime(new Date(), DatePattern.LongDate));
						if (contacter.getCreateTime() == null)
							contacter.setCreateTime(contacter.getUpdateTime());

						// 先更新
						 c =sqLiteTemplate
								.executeUpdate(
										sqLiteDatabase,
										"update FRIENDS set FRIENDID=?,STAT=?,REMARK=?,UPTIME=?,TRANS=? where SESSIONID=?",
										new Object[] {
												contacter.getFriendID(),
												contacter.getStatus(),
												contacter.getRemark(),
												contacter.getUpdateTime(),
												contacter.isTrans() ? 1 : 0,
												contacter.getSessionID() });
						if (c < 1) {
							c = sqLiteTemplate
									.executeUpdate(
											sqLiteDatabase,
											"insert into FRIENDS(SESSIONID,FRIENDID,STAT,REMARK,UPTIME,CRTTIME,TRANS)"
													+ "values(?,?,?,?,?,?,?)",
											new Object[] {
													contacter.getSessionID(),
													contacter.getFriendID(),
													contacter.getStatus(),
													contacter.getRemark(),
													contacter.getUpdateTime(),
													contacter.getCreateTime(),
													contacter.isTrans() ? 1 : 0 });
						}

						User f = contacter.getUser();
						if (f != null) { // 同时更新朋友实体表字段
							myContactersWithSessionID.put(contacter.getSessionID(), contacter);
							myContactersWithUserID.put(contacter.getFriendID(), contacter);
							
							myUsers.put(f.getUserID(), f);

							c = sqLiteTemplate
									.executeUpdate(
											sqLiteDatabase,
											"update USERS set NICK=?,LANGUAGE=?,AVATAR=?,DEPTID=?,UVER=0 where UID = ?",
											new Object[] { f.getNick(),
													f.getLanguage(),
													f.getAvatar(),
													f.getDeptID(),
													f.getUserID() });
							if (c < 1) {
								sqLiteTemplate
										.executeUpdate(
												sqLiteDatabase,
												"insert into USERS(UID,SEX,NICK,ACC,PHONE,LANGUAGE,BIRTHDAY,EMAIL,"
														+ " AVATARD,AVATAR,DEPTID,UVER,SIGNINFO,ADDRESS)"
														+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
												new Object[] { f.getUserID(),
														f.getSex(),	f.getNick(),
														f.getAccount(),
														f.getPhone(),
														f.getLanguage(),
														f.getBirthday(),
														f.getEmail(),
														f.getAvatarDownload(),
														f.getAvatar(),
														f.getDeptID(),
														f.getUserVersion(),
														f.getSignInfo(),
														f.getAddress() });
							}
						}
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
				}
				
				//清除
				sqLiteTemplate.executeUpdate(sqLiteDatabase, "delete from  FRIENDS where stat = 1");

				//删除无用的会话
				sqLiteTemplate.executeUpdate(sqLiteDatabase, 
						"delete from SESSIONSTAT where STYPE=? and SESSIONID not in (select SESSIONID from FRIENDS) ",
						new Object[] {1});

				// Reached after both cleanup statements. They are outside any try, so an
				// SQLiteException in either leaves this callback with the exception instead of
				// returning true.
				return true;
			}

		});
	}

	/**
	 * 删除联系人
	 * 
	 * @param contacter
	 */
	public static void deleteContacter(final Contacter contacter) {
		// Both caches lose the contact before the transaction starts, so they are cleared even if
		// the deletes below fail. Messages and stats are removed by session ID, but FRIENDS rows
		// are removed by friend ID, which drops every row for that friend whatever its session.
		myContactersWithSessionID.remove(contacter.getSessionID());
		myContactersWithUserID.remove(contacter.getFriendID());
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		sqLiteTemplate.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean execute(SQLiteDatabase sqLiteDatabase,
					TransactionStatus status) throws SQLiteException {
				try {
					sqLiteTemplate
							.executeUpdate(sqLiteDatabase,
									"delete from FRIENDMSG where SESSIONID=?",
									new Object[] { contacter.getSessionID() });
					sqLiteTemplate
							.executeUpdate(sqLiteDatabase,
									"delete from SESSIONSTAT where SESSIONID=?",
									new Object[] { contacter.getSessionID() });
				} catch (SQLiteException e) {
					e.printStackTrace();
				}

				// A separate try, so a failed message or stat delete above still lets the FRIENDS
				// delete run.
				try {
					sqLiteTemplate
							.executeUpdate(sqLiteDatabase,
									"delete from FRIENDS where FRIENDID=?",
									new Object[] { contacter.getFriendID() });
				} catch (SQLiteException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
	}

	/**
	 * Maps the 21-column contact SELECT: positions 0 to 6 come from FRIENDS, except position 4,
	 * which is the USERREMARKS nick aliased REMARK rather than FRIENDS.REMARK, and 7 to 20 come
	 * from USERS. Every mapped row is put into both contact caches, so listing or searching
	 * contacts also refreshes the caches and replaces older objects for the same IDs.
	 */
	private static Contacter toContacterFromCursor(Cursor resultSet) {
		// 联系人
		Contacter c = new Contacter();
		c.setTrans(resultSet.getInt(0) == 1);
		c.setSessionID(resultSet.getLong(1));
		c.setFriendID(resultSet.getLong(2));
		c.setStatus(resultSet.getInt(3));
		c.setRemark(resultSet.getString(4));
		c.setUpdateTime(resultSet.getString(5));
		c.setCreateTime(resultSet.getString(6));

		User user = new User();
		user.setUserID(resultSet.getLong(7));
		user.setSex(resultSet.getString(8));
		user.setNick(resultSet.getString(9));
		user.setAccount(resultSet.getString(10));
		user.setPhone(resultSet.getString(11));
		user.setLanguage(resultSet.getString(12));
		user.setBirthday(resultSet.getString(13));
		user.setEmail(resultSet.getString(14));
		user.setAvatarDownload(resultSet.getString(15));
		user.setAvatar(resultSet.getString(16));
		user.setDeptID(resultSet.getLong(17));
		user.setUserVersion(resultSet.getLong(18));
		user.setSignInfo(resultSet.getString(19));
		user.setAddress(resultSet.getString(20));

		c.setUser(user);
		
		myContactersWithSessionID.put(c.getSessionID(), c);
		myContactersWithUserID.put(c.getFriendID(), c);
		
		return c;
	}

	/**
	 * 查询联系人实体
	 * 
	 * @param userID
	 * @return
	 */
	public static Contacter queryContacterWithUserID(long userID) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		// The left join gives a null remark when the friend has no USERREMARKS row. The inner join
		// drops a friend with no USERS row, and the method then returns null. A cache hit skips
		// the query, so a remark changed later through saveUserRemark is not reflected in a cached
		// Contacter.
		StringBuilder sb = new StringBuilder(512);
		sb.append("select f.TRANS,f.SESSIONID,f.FRIENDID,f.STAT,M.NICK REMARK,f.UPTIME,");
		sb.append(" f.CRTTIME,u.UID,u.SEX,u.NICK,u.ACC,u.PHONE,u.LANGUAGE,u.BIRTHDAY,");
		sb.append(" u.EMAIL,u.AVATARD,u.AVATAR,u.DEPTID,u.UVER,u.SIGNINFO,u.ADDRESS ");
		sb.append("  from friends f ");
		sb.append(" inner join users u on u.uid=f.FRIENDID ");
		sb.append(" left join USERREMARKS M on m.USERID = f.FRIENDID  ");
		sb.append(" where f.FRIENDID=? ");

		try {
			Contacter contacter = myContactersWithUserID.get(userID);
			if (contacter != null)
				return contacter;
			
			contacter = sqLiteTemplate
					.query(sb.toString(), new Object[] { userID },
							new ResultSetExtractor<Contacter>() {
								public Contacter extractData(Cursor resultSet)
										throws SQLiteException {
									// Only the first row is mapped if FRIENDS holds several rows
									// for this friend.
									if (resultSet.moveToNext()) {
										return toContacterFromCursor(resultSet);
									}
									return null;
								};
							});
			return contacter;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * True when any FRIENDS row has this session ID, whatever its STAT, unlike getContacterList,
	 * which needs STAT 2. It neither reads nor fills the contact caches, and a query error reaches
	 * the caller.
	 */
	public static boolean isFriendBySessionID(long sessionID) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		StringBuilder sb = new StringBuilder(512);
		sb.append("select * from FRIENDS where SESSIONID=?");

		return sqLiteTemplate
				.query(sb.toString(), new Object[] { sessionID },
						new ResultSetExtractor<Boolean>() {
							public Boolean extractData(Cursor resultSet)
									throws SQLiteException {
								if (resultSet.moveToFirst()) {
									return true;
								}
								return false;
							};
						});
	}

	/**
	 * 查询联系人实体
	 * 
	 * @param sessionID
	 * @return
	 */
	public static Contacter queryContacterWithSessionID(long sessionID) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		StringBuilder sb = new StringBuilder(512);
		sb.append("select f.TRANS,f.SESSIONID,f.FRIENDID,f.STAT,M.NICK REMARK,f.UPTIME,");
		sb.append(" f.CRTTIME,u.UID,u.SEX,u.NICK,u.ACC,u.PHONE,u.LANGUAGE,u.BIRTHDAY,");
		sb.append(" u.EMAIL,u.AVATARD,u.AVATAR,u.DEPTID,u.UVER,u.SIGNINFO,u.ADDRESS ");
		sb.append("  from friends f ");
		sb.append(" inner join users u on u.uid=f.FRIENDID ");
		sb.append(" left join USERREMARKS M on m.USERID = f.FRIENDID  ");
		sb.append(" where f.SESSIONID=? ");

		try {
			
			// A cache hit returns the stored object itself. The query runs only on a miss, and
			// through toContacterFromCursor it stores its result in both maps.
			Contacter contacter = myContactersWithSessionID.get(sessionID);
			if (contacter != null)
				return contacter;
			
			contacter = sqLiteTemplate
					.query(sb.toString(), new Object[] { sessionID },
							new ResultSetExtractor<Contacter>() {
								public Contacter extractData(Cursor resultSet)
										throws SQLiteException {
									if (resultSet.moveToNext()) {
										return toContacterFromCursor(resultSet);
									}
									return null;
								};
							});
			return contacter;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取联系人列表
	 * 
	 * @return
	 */
	public static List<Contacter> getContacterList() {
		// Only STAT 2 rows, the same value queryContacter tests for. There is no ORDER BY, so the
		// row order is whatever SQLite produces.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		StringBuilder sb = new StringBuilder(512);
		sb.append("select f.TRANS,f.SESSIONID,f.FRIENDID,f.STAT,M.NICK REMARK,f.UPTIME,");
		sb.append(" f.CRTTIME,u.UID,u.SEX,u.NICK,u.ACC,u.PHONE,u.LANGUAGE,u.BIRTHDAY,");
		sb.append(" u.EMAIL,u.AVATARD,u.AVATAR,u.DEPTID,u.UVER,u.SIGNINFO,u.ADDRESS ");
		sb.append("  from friends f ");
		sb.append(" inner join users u on u.uid=f.FRIENDID ");
		sb.append(" left join USERREMARKS M on m.USERID = f.FRIENDID  ");
		sb.append("where f.STAT == 2");

		try {
			List<Contacter> list = sqLiteTemplate.query(sb.toString(),
					new RowMapper<Contacter>() {
						public Contacter mapRow(Cursor resultSet, int row,
								EachStatus es) throws SQLiteException {
							return toContacterFromCursor(resultSet);
						}
					});

			return list;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 查询本地联系人
	 * 
	 * @return
	 */
	public static List<Contacter> queryContacterList() {
		// Every FRIENDS row whatever its STAT, sorted by the user's own nick rather than by the
		// remark.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		StringBuilder sb = new StringBuilder(512);
		sb.append("select f.TRANS,f.SESSIONID,f.FRIENDID,f.STAT,M.NICK REMARK,f.UPTIME,");
		sb.append(" f.CRTTIME,u.UID,u.SEX,u.NICK,u.ACC,u.PHONE,u.LANGUAGE,u.BIRTHDAY,");
		sb.append(" u.EMAIL,u.AVATARD,u.AVATAR,u.DEPTID,u.UVER,u.SIGNINFO,u.ADDRESS ");
		sb.append("  from friends f ");
		sb.append(" inner join users u on u.uid=f.FRIENDID ");
		sb.append(" left join USERREMARKS M on m.USERID = f.FRIENDID  ");
		sb.append("order by u.NICK");

		try {
			List<Contacter> list = sqLiteTemplate.query(sb.toString(),
					new RowMapper<Contacter>() {
						public Contacter mapRow(Cursor resultSet, int row,
								EachStatus es) throws SQLiteException {
							return toContacterFromCursor(resultSet);
						}
					});

			return list;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 搜索联系人
	 * 
	 * @param condition
	 *            要搜索的条件
	 * @return
	 */
	public static List<Contacter> searchContacterByCondition(String condition) {
		// Searches contacts by remark or nick using LIKE. The pattern wraps the condition in % on
		// both sides, so a % or _ typed by the user acts as a wildcard as well.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		StringBuilder sb = new StringBuilder(512);
		sb.append("select f.TRANS,f.SESSIONID,f.FRIENDID,f.STAT,M.NICK REMARK,f.UPTIME,");
		sb.append(" f.CRTTIME,u.UID,u.SEX,u.NICK,u.ACC,u.PHONE,u.LANGUAGE,u.BIRTHDAY,");
		sb.append(" u.EMAIL,u.AVATARD,u.AVATAR,u.DEPTID,u.UVER,u.SIGNINFO,u.ADDRESS ");
		sb.append("  from friends f ");
		sb.append(" inner join users u on u.uid=f.FRIENDID ");
		sb.append(" left join USERREMARKS M on m.USERID = f.FRIENDID  ");
		// The filter checks the same USERREMARKS remark that is returned in the remark column.
		sb.append("where M.NICK like ? or u.NICK like ? order by u.NICK");

		// 搜索条件作为参数绑定
		String pattern = "%" + condition + "%";

		// Both placeholders get the same pattern. Example: condition "an" becomes "%an%" and
		// matches a nick such as "Dana". SQLite's default LIKE ignores case only for ASCII
		// letters, and a null condition turns into the text "%null%".
		try {
			List<Contacter> list = sqLiteTemplate.query(sb.toString(),
					new Object[] { pattern, pattern },
					new RowMapper<Contacter>() {
						public Contacter mapRow(Cursor resultSet, int row,
								EachStatus es) throws SQLiteException {
							return toContacterFromCursor(resultSet);
						}
					});

			return list;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 查询不在群的联系人列表
	 * 
	 * @param groupID
	 * @return
	 */
	public static List<Contacter> queryContacterLisNotInGroup(long groupID) {
		// Excludes friends who have any GROUPMEMBER row for the group, whatever that member's
		// STAT. FRIENDS rows of every STAT are included.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		StringBuilder sb = new StringBuilder(512);
		sb.append("select f.TRANS,f.SESSIONID,f.FRIENDID,f.STAT,M.NICK REMARK,f.UPTIME,");
		sb.append(" f.CRTTIME,u.UID,u.SEX,u.NICK,u.ACC,u.PHONE,u.LANGUAGE,u.BIRTHDAY,");
		sb.append(" u.EMAIL,u.AVATARD,u.AVATAR,u.DEPTID,u.UVER,u.SIGNINFO,u.ADDRESS ");
		sb.append("  from friends f ");
		sb.append(" inner join users u on u.uid=f.FRIENDID ");
		sb.append(" left join USERREMARKS M on m.USERID = f.FRIENDID  ");
		sb.append(" where f.FRIENDID not in (select USERID from groupmember where GROUPID = ?) ");
		sb.append("order by u.NICK");

		try {
			List<Contacter> list = sqLiteTemplate.query(sb.toString(),
					new Object[] { groupID }, new RowMapper<Contacter>() {
						public Contacter mapRow(Cursor resultSet, int row,
								EachStatus es) throws SQLiteException {
							return toContacterFromCursor(resultSet);
						}
					});

			return list;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 保存群组实体
	 * 
	 * @param group
	 * @param upState
	 *            是否仅仅更新状态
	 */
	public static void saveGroup(Group group, boolean upState) {
		// Updates a group and inserts it if no row matched. With upState only STAT is set to 2 on
		// an existing row. For an unknown group the full insert still runs with the group's own
		// status, not 2. DATAVER is written as 0 on insert and is not touched by either update
		// here.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		if (group.getUpdateTime() == null)
			group.setUpdateTime(DateUtil.formatDateTime(new Date(), DatePattern.LongDate));
		if (group.getCreateTime() == null)
			group.setCreateTime(group.getUpdateTime());
		try {
			if (group.getGroupID() < 1)
				new Exception("group id = " + group.getGroupID() + " 异常错误...");

			// The cache takes the caller's object before any SQL runs. With upState, the cached
			// Group therefore keeps whatever status the caller set, while the table row gets 2.
			myGroups.put(group.getGroupID(), group);
			// 更新
			long cn;
			if (upState) { // 仅仅更新状态
				// 更新
				cn = sqLiteTemplate.executeUpdate(
						"update GROUPS set STAT=2 where GID=?",
						new Object[] { group.getGroupID() });
			} else
				cn = sqLiteTemplate
						.executeUpdate(
								"update GROUPS set NAME=?,AVATARD=?,AVATAR=?,NOTICE=?,MNGERID=?,"
										+ "STAT=?,MEMBERVER=?,UPTIME=?,TRANS=? where GID=?",
								new Object[] { group.getGroupName(),
										group.getAvatarDownload(),
										group.getAvatar(), group.getNotice(),
										group.getManagerID(),
										group.getStatus(),
										group.getMemberVersion(),
										group.getUpdateTime(),
										group.isTrans() ? 1 : 0,
										group.getGroupID() });

			if (cn < 1) {
				// 保存
				sqLiteTemplate
						.executeUpdate(
								"insert into GROUPS(GID,NAME,AVATARD,AVATAR,NOTICE,MNGERID,STAT,DATAVER,"
										+ "MEMBERVER,UPTIME,CRTTIME,TRANS)values(?,?,?,?,?,?,?,?,?,?,?,?)",
								new Object[] { group.getGroupID(),
										group.getGroupName(),
										group.getAvatarDownload(),
										group.getAvatar(), group.getNotice(),
										group.getManagerID(),
										group.getStatus(), 0,
										group.getMemberVersion(),
										group.getUpdateTime(),
										group.getCreateTime(),
										group.isTrans() ? 1 : 0 });
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存组状态
	 * 
	 * @param groupID
	 * @param status
	 */
	public static void saveGroupStat(long groupID, int status) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// Changes the cached object in place, so every holder of that same Group sees the new
			// status. The table update matches nothing if the group was never saved, and no row is
			// inserted.
			Group g = myGroups.get(groupID);
			if (g != null)
				g.setStatus(status);

			// 更新
			sqLiteTemplate.executeUpdate(
					"update GROUPS set STAT=? where GID=?", new Object[] {
							status, groupID });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存群组实体
	 * 
	 * @param group
	 */
	public static void saveGroup(Group group) {
		// Full update with insert fallback, writing every column from the Group.
		saveGroup(group, false);
	}

	/**
	 * 保存群组实体，仅更新状态为2的记录
	 * 
	 * @param group
	 */
	public static void saveGroupNoload(Group group) {
		// Updates a group only when its row already exists with STAT 2, and never inserts. The
		// cache still takes the object first, so queryGroupWithGroupID can return values the table
		// did not receive. The update also sets STAT from the group, so the row can leave state 2.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		if (group.getUpdateTime() == null)
			group.setUpdateTime(DateUtil.formatDateTime(new Date(), DatePattern.LongDate));
		if (group.getCreateTime() == null)
			group.setCreateTime(group.getUpdateTime());
		try {
			myGroups.put(group.getGroupID(), group);

			sqLiteTemplate
					.executeUpdate(
							"update GROUPS set NAME=?,AVATARD=?,AVATAR=?,"
									+ "NOTICE=?,MNGERID=?,STAT=?,MEMBERVER=?,UPTIME=?,TRANS=? where GID=? and STAT=2",
							new Object[] { group.getGroupName(),
									group.getAvatarDownload(),
									group.getAvatar(), group.getNotice(),
									group.getManagerID(), group.getStatus(),
									group.getMemberVersion(),
									group.getUpdateTime(),
									group.isTrans() ? 1 : 0, group.getGroupID() });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存我的分组列表
	 * 
	 * @param groups
	 */
	public static void saveMyGroupList(final List<Group> groups) {
		// Syncs the group list. Every group is set to STAT 1, each listed group is then updated or
		// inserted with its own status, and stat rows of type 2 whose ID has no GROUPS row are
		// deleted. Groups left out of the list are not deleted; they stay at STAT 1 and drop out
		// of queryGroupList (STAT 0) and queryNewGroupList (STAT 2).
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		sqLiteTemplate.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean execute(SQLiteDatabase sqLiteDatabase,
					TransactionStatus status) throws SQLiteException {
				long cn;
				sqLiteTemplate.executeUpdate(sqLiteDatabase, 
						"update GROUPS set STAT=1 ");
				
				for (Group group : groups) {
					// The cache takes each object before its times are defaulted. It is the same
					// reference, so the cached Group also receives the times filled in just below.
					myGroups.put(group.getGroupID(), group);
					
					if (group.getGroupID() < 1)
						new Exception("group id = " + group.getGroupID()
								+ " 异常错误...");
					if (group.getUpdateTime() == null)
						group.setUpdateTime(DateUtil.formatDateTime(new Date(), DatePattern.LongDate));
					if (group.getCreateTime() == null)
						group.setCreateTime(group.getUpdateTime());
					try {
						// 更新
						cn = sqLiteTemplate
								.executeUpdate(
										sqLiteDatabase,
										"update GROUPS set NAME=?,AVATARD=?,AVATAR=?,NOTICE=?,MNGERID=?,"
												+ "STAT=?,MEMBERVER=?,UPTIME=?,TRANS=? where GID=?",
										new Object[] {
												group.getGroupName(),
												group.getAvatarDownload(),
												group.getAvatar(),
												group.getNotice(),
												group.getManagerID(),
												group.getStatus(),
												group.getMemberVersion(),
												group.getUpdateTime(),
												group.isTrans() ? 1 : 0,
												group.getGroupID() });
						// After each group is written, the stat cleanup below runs once per listed
						// group. Groups missing from the list keep their GROUPS row, so only stats
						// of groups with no row at all are removed.
						if (cn < 1) {
							// 保存
							sqLiteTemplate
									.executeUpdate(
											sqLiteDatabase,
											"insert into GROUPS(GID,NAME,AVATARD,AVATAR,NOTICE,MNGERID,STAT,DATAVER,"
													+ "MEMBERVER,UPTIME,CRTTIME,TRANS)values(?,?,?,?,?,?,?,?,?,?,?,?)",
											new Object[] { group.getGroupID(),
													group.getGroupName(),
													group.getAvatarDownload(),
													group.getAvatar(),
													group.getNotice(),
													group.getManagerID(),
													group.getStatus(), 0,
													group.getMemberVersion(),
													group.getUpdateTime(),
													group.getCreateTime(),
													group.isTrans() ? 1 : 0 });
						}
						
						//删除无用的会话
						sqLiteTemplate.executeUpdate(sqLiteDatabase, 
								"delete from SESSIONSTAT where STYPE=? and SESSIONID not in (select GID from GROUPS) ",
								new Object[] {2});
					} catch (SQLiteException e) {
						e.printStackTrace();
					}
				}

				return true;
			}

		});
	}

	/**
	 * 删除群组
	 * 
	 * @param gid
	 */
	public static void deleteGroup(final long gid) {
		// The table is dropped and its marker removed before the member and group rows are
		// deleted, so a later save for this group creates the table again. The group leaves the
		// cache too, which queryGroupWithGroupID reads first.
		myGroups.remove(gid);
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		sqLiteTemplate.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean execute(SQLiteDatabase sqLiteDatabase,
					TransactionStatus arg1) throws SQLiteException {
				// 删除群消息表
				String tableName = DatabaseInitializer
						.getTableNameOfGroupMessage(gid);
				
				try {
					// The marker is removed even if the DROP fails, so the next group message save
					// calls createTableGroupMessage for this name again.
					groupMessageTables.remove(tableName);
					sqLiteDatabase.execSQL("DROP TABLE " + tableName);
				} catch (SQLiteException e1) {
					e1.printStackTrace();
				}

				// Each delete has its own try, so a failure in one does not stop the next. Member
				// rows go before the group row.
				try {
					sqLiteTemplate.executeUpdate(
							"delete from GROUPMEMBER where GROUPID=?",
							new Object[] { gid });
				} catch (SQLiteException e1) {
					e1.printStackTrace();
				}

				try {
					sqLiteTemplate.executeUpdate(
							"delete from GROUPS where GID=?",
							new Object[] { gid });
				} catch (SQLiteException e1) {
					e1.printStackTrace();
				}

				return true;
			}
		});
	}

	/**
	 * Reads the 12-column group SELECT with a running index, so the calls must stay in SELECT
	 * order; changing the SELECT means changing this sequence too.
	 */
	private static Group toGroupFromCursor(Cursor resultSet) {
		Group g = new Group();
		int index = 0;

		g.setGroupID(resultSet.getLong(index++));
		g.setGroupName(resultSet.getString(index++));
		g.setAvatarDownload(resultSet.getString(index++));
		g.setAvatar(resultSet.getString(index++));
		g.setNotice(resultSet.getString(index++));
		g.setManagerID(resultSet.getLong(index++));
		g.setStatus(resultSet.getInt(index++));
		// Skips position 7, DATAVER. The SELECT includes it, but this mapper does not set it on
		// the Group.
		index++;
		g.setMemberVersion(resultSet.getLong(index++));
		g.setUpdateTime(resultSet.getString(index++));
		g.setCreateTime(resultSet.getString(index++));
		g.setTrans(resultSet.getInt(index++) == 1);

		return g;
	}

	/**
	 * 查询群组实体
	 * 
	 * @param groupID
	 * @return
	 */
	public static Group queryGroupWithGroupID(long groupID) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		Group g;
		try {
			// Cache first. A miss reads GROUPS and caches the result. A missing group is not
			// cached, so every call for it queries again.
			g = myGroups.get(groupID);
			if (g == null) {
				g = sqLiteTemplate
						.query("select GID,NAME,AVATARD,AVATAR,NOTICE,MNGERID,STAT,DATAVER,MEMBERVER,UPTIME,CRTTIME,TRANS from GROUPS where GID=? order by NAME",
								new Object[] { groupID },
								new ResultSetExtractor<Group>() {
									@Override
									public Group extractData(Cursor resultSet)
											throws SQLiteException {
										// The while returns on its first row, so it acts as an if.
										while (resultSet.moveToNext()) {
											return toGroupFromCursor(resultSet);
										}
										return null;
									}
								});
				if (g != null)
					myGroups.put(g.getGroupID(), g);
			}

			return g;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 获取我的组列表
	 * 
	 * @return
	 */
	public static List<Group> queryGroupList() {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// Only STAT 0 groups, sorted by name. Groups at STAT 1, as set by saveMyGroupList, and
			// at STAT 2, listed by queryNewGroupList, are left out. Results are not put into
			// myGroups.
			return sqLiteTemplate
					.query("select GID,NAME,AVATARD,AVATAR,NOTICE,MNGERID,STAT,DATAVER,MEMBERVER,UPTIME,CRTTIME,TRANS"
							+ " from GROUPS  where STAT =0 order by NAME",
							new RowMapper<Group>() {
								public Group mapRow(Cursor resultSet, int row,
										EachStatus arg2) throws SQLiteException {
									return toGroupFromCursor(resultSet);
								}
							});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 新群申请列表
	 * 
	 * @return
	 */
	public static List<Group> queryNewGroupList() {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// Groups at STAT 2, the value saveGroup writes with upState and the value
			// saveGroupNoload requires before it updates.
			return sqLiteTemplate
					.query("select GID,NAME,AVATARD,AVATAR,NOTICE,MNGERID,STAT,DATAVER,MEMBERVER,UPTIME,CRTTIME,TRANS"
							+ " from GROUPS where STAT = 2 order by NAME",
							new RowMapper<Group>() {
								public Group mapRow(Cursor resultSet, int row,
										EachStatus arg2) throws SQLiteException {
									return toGroupFromCursor(resultSet);
								}
							});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 保存群成员实体
	 * 
	 * @param member
	 */
	public static void saveGroupMember(final GroupMember member) {
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		// The create time is set before the transaction and used only by the insert, so an
		// existing member keeps its stored time. The member row is matched on user and group
		// together. The user row goes through saveUserWithDB on the same handle, which also caches
		// the user.
		if (member.getCreateTime() == null)
			member.setCreateTime(DateUtil.formatDateTime(new Date(), DatePattern.LongDate));

		sqLiteTemplate.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean execute(SQLiteDatabase sqLiteDatabase,
					TransactionStatus status) throws SQLiteException {
				long cn = sqLiteTemplate
						.executeUpdate(
								sqLiteDatabase,
								"update GROUPMEMBER set NICK=?,STAT=?,REMARK=? where USERID=? and GROUPID=?",
								new Object[] { member.getNick(),
										member.getStatus(), member.getRemark(),
										member.getUserID(),
										member.getGroupID() });
				if (cn < 1) { // 更新不成功
					sqLiteTemplate
							.executeUpdate(
									sqLiteDatabase,
									"insert into GROUPMEMBER(USERID,GROUPID,NICK,REMARK,CRTTIME,STAT)values(?,?,?,?,?,?)",
									new Object[] { member.getUserID(),
											member.getGroupID(),
											member.getNick(),
											member.getRemark(),
											member.getCreateTime(),
											member.getStatus() });
				}
				if (member.getUser() != null)
					LocalData.saveUserWithDB(sqLiteDatabase, member.getUser());

				return true;
			}
		});
	}

	/**
	 * 添加群成员列表
	 * 
	 * @param list
	 * @return
	 */
	public static boolean addGroupMemberList(final List<GroupMember> list) {
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// Each member goes through saveGroupMember, which calls executeInTransaction itself
			// rather than using this callback's sqLiteDatabase; how those calls combine is decided
			// by SQLiteTemplate. Returns true once the loop finishes, and false only when the
			// transaction call throws an SQLiteException.
			return sqLiteTemplate.executeInTransaction(
					new TransactionCallback<Boolean>() {
						@Override
						public Boolean execute(SQLiteDatabase sqLiteDatabase,
								TransactionStatus status) throws SQLiteException {
							for (GroupMember groupMember : list)
								saveGroupMember(groupMember);

							return true;
						}
					}).booleanValue();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 保存群成员列表
	 * 
	 * @param gid
	 * @param list
	 * @return
	 */
	public static boolean saveGroupMemberList(final long gid,
			final List<GroupMember> list) {
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// Replaces a group's members: all rows for gid are deleted first, then each listed
			// member is saved through saveGroupMember, each under its own group ID. An empty list
			// leaves the group with no member rows.
			return sqLiteTemplate.executeInTransaction(
					new TransactionCallback<Boolean>() {
						@Override
						public Boolean execute(SQLiteDatabase sqLiteDatabase,
								TransactionStatus status) throws SQLiteException {
							// 先删除原来的
							sqLiteTemplate.executeUpdate(sqLiteDatabase,
									"delete from GROUPMEMBER where GROUPID=?",
									new Object[] { gid });

							for (GroupMember groupMember : list)
								saveGroupMember(groupMember);

							return true;
						}
					}).booleanValue();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 删除群成员
	 * 
	 * @param gid
	 * @param userIDList
	 */
	public static void deleteGroupMember(final long gid, final long[] userIDList) {
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		try {
			sqLiteTemplate
					.executeInTransaction(new TransactionCallback<Boolean>() {

						@Override
						public Boolean execute(SQLiteDatabase sqLiteDatabase,
								TransactionStatus status) throws SQLiteException {
							// One delete per user ID. An unknown ID deletes nothing and an empty
							// array does nothing. Members are not cached, so no cache needs
							// clearing.
							for (long l : userIDList) {
								sqLiteTemplate
										.executeUpdate(
												sqLiteDatabase,
												"delete from GROUPMEMBER where USERID=? and GROUPID=?",
												new Object[] { l, gid });
							}
							return true;
						}
					});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	public static GroupMember queryGroupMember(long groupID, long userID) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		StringBuilder sb = new StringBuilder(512);

		// REMARK is the first non-empty value of the USERREMARKS nick, the group nick and the
		// user's nick. A null or empty string is skipped.
		sb.append("select g.USERID,g.GROUPID,g.NICK,case when M.NICK is not "
				+ "null and M.NICK <> '' then M.NICK when g.NICK is not null " +
						"and g.NICK <> '' then g.NICK else u.NICK end REMARK," +
						"g.CRTTIME,g.STAT,");
		sb.append("  u.UID,u.SEX,u.NICK,u.ACC,u.PHONE,u.LANGUAGE,u.BIRTHDAY,");
		sb.append("   u.EMAIL,u.AVATARD,u.AVATAR,u.DEPTID,u.UVER,u.SIGNINFO,u.ADDRESS ");
		sb.append("from GROUPMEMBER g ");
		sb.append("inner join users u on u.uid=g.USERID  ");
		sb.append(" left join USERREMARKS M on m.USERID = g.USERID  ");
		sb.append("where g.GROUPID=? and g.USERID=? order by u.NICK");

		// Positions 0 to 5 are the member columns, with 3 the computed REMARK, and 6 to 19 the
		// user columns. A member whose user has no USERS row is dropped by the inner join, and the
		// method then returns null.
		try {
			return sqLiteTemplate.query(sb.toString(), new Object[] { groupID,
					userID }, new ResultSetExtractor<GroupMember>() {
				@Override
				public GroupMember extractData(Cursor resultSet)
						throws SQLiteException {
					// Returns on the first row, so only one member is produced even if several
					// rows matched.
					while (resultSet.moveToNext()) {
						GroupMember gm = new GroupMember();
						gm.setUserID(resultSet.getLong(0));
						gm.setGroupID(resultSet.getLong(1));
						gm.setNick(resultSet.getString(2));
						gm.setRemark(resultSet.getString(3));
						gm.setCreateTime(resultSet.getString(4));
						gm.setStatus(resultSet.getInt(5));

						User user = new User();
						user.setUserID(resultSet.getLong(6));
						user.setSex(resultSet.getString(7));
						user.setNick(resultSet.getString(8));
						user.setAccount(resultSet.getString(9));
						user.setPhone(resultSet.getString(10));
						user.setLanguage(resultSet.getString(11));
						user.setBirthday(resultSet.getString(12));
						user.setEmail(resultSet.getString(13));
						user.setAvatarDownload(resultSet.getString(14));
						user.setAvatar(resultSet.getString(15));
						user.setDeptID(resultSet.getLong(16));
						user.setUserVersion(resultSet.getLong(17));
						user.setSignInfo(resultSet.getString(18));
						user.setAddress(resultSet.getString(19));

						gm.setUser(user);

						return gm;
					}
					return null;
				}
			});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取群组成员列表
	 * 
	 * @param groupID
	 * @return
	 */
	public static List<GroupMember> queryGroupMemberList(long groupID) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		StringBuilder sb = new StringBuilder(512);

		// Same REMARK rule as queryGroupMember. Example: with no USERREMARKS row, a group nick of
		// "" and a user nick of "alpha" give "alpha", while a group nick of "beta" gives "beta".
		sb.append("select g.USERID,g.GROUPID,g.NICK,case when M.NICK is not "
				+ "null and M.NICK <> '' then M.NICK when g.NICK is not null " +
						"and g.NICK <> '' then g.NICK else u.NICK end REMARK," +
						"g.CRTTIME,g.STAT,");
		sb.append("  u.UID,u.SEX,u.NICK,u.ACC,u.PHONE,u.LANGUAGE,u.BIRTHDAY,");
		sb.append("   u.EMAIL,u.AVATARD,u.AVATAR,u.DEPTID,u.UVER,u.SIGNINFO,u.ADDRESS ");
		sb.append("from GROUPMEMBER g ");
		sb.append("inner join users u on u.uid=g.USERID  ");
		sb.append(" left join USERREMARKS M on m.USERID = g.USERID  ");
		sb.append("where g.GROUPID=? order by u.NICK");
		try {
			return sqLiteTemplate.query(sb.toString(),
					new Object[] { groupID }, new RowMapper<GroupMember>() {
						@Override
						public GroupMember mapRow(Cursor resultSet, int row,
								EachStatus arg2) throws SQLiteException {
							// The list holds one member per joined row, in user nick order, and
							// members without a USERS row are left out.
							GroupMember gm = new GroupMember();
							gm.setUserID(resultSet.getLong(0));
							gm.setGroupID(resultSet.getLong(1));
							gm.setNick(resultSet.getString(2));
							gm.setRemark(resultSet.getString(3));
							gm.setCreateTime(resultSet.getString(4));
							gm.setStatus(resultSet.getInt(5));

							User user = new User();
							user.setUserID(resultSet.getLong(6));
							user.setSex(resultSet.getString(7));
							user.setNick(resultSet.getString(8));
							user.setAccount(resultSet.getString(9));
							user.setPhone(resultSet.getString(10));
							user.setLanguage(resultSet.getString(11));
							user.setBirthday(resultSet.getString(12));
							user.setEmail(resultSet.getString(13));
							user.setAvatarDownload(resultSet.getString(14));
							user.setAvatar(resultSet.getString(15));
							user.setDeptID(resultSet.getLong(16));
							user.setUserVersion(resultSet.getLong(17));
							user.setSignInfo(resultSet.getString(18));
							user.setAddress(resultSet.getString(19));

							gm.setUser(user);

							return gm;
						}
					});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Keeps the stat row pointing at a session's latest message. The listed trade codes return at
	 * once and leave the stat untouched, and every other message overwrites the last-message
	 * columns and adds its unread count. It runs on the caller's transaction handle and catches
	 * its own SQLiteException, so a failed stat write does not reach the caller's catch.
	 */
	private static void updateSessionStat(SQLiteTemplate sqLiteTemplate,
			SQLiteDatabase sqLiteDatabase, SessionMessage message, int sType) {
		int tc = message.getTradeCode();

		try {
			// 这些交易码不更新会话
			if (tc == MessageTradeCode.ADDFRIENDMESSAGEREQ || 
					tc == MessageTradeCode.ADDFRIENDMESSAGEPUSH ||
					tc == MessageTradeCode.GROUPAVATARCHANGEDREQ ||
					tc == MessageTradeCode.ADDGROUPMEMBERREQ || 
					tc == MessageTradeCode.DELGROUPMEMBERREQ || 
					tc == MessageTradeCode.USERJOINGROUPREQ ||
					tc == MessageTradeCode.GROUPMEMBEREXITREQ ||
					tc == MessageTradeCode.GROUPMEMBEREXITPUSH) {
				return;
			}

			// A second set of trade codes that also leave the stat untouched. Together with the if
			// above, they are the codes whose messages are stored but never shown as a session's
			// latest message.
			switch (tc) {
			case MessageTradeCode.CREATEGROUPREQ:
			case MessageTradeCode.CREATEGROUPPUSH:
			case MessageTradeCode.GROUPNAMECHANGEDREQ:
			case MessageTradeCode.GROUPUSERNICKCHANGEDREQ:
			case MessageTradeCode.GROUPUSERNICKCHANGEDPUSH:
			case MessageTradeCode.GROUPNOTICECHANGEDREQ: {
				return;
			}
			}

			// 更新字段
			long c = sqLiteTemplate
					.executeUpdate(
							sqLiteDatabase,
							"update SESSIONSTAT set MID=?,FROMID=?,TRADECODE=?,"
							+ "MSGTYPE=?,CONTENT=?,OCCTIME=?,STAT=?,UNREADCN=UNREADCN + ? "
							+ "where SESSIONID=? and STYPE=?",
							new Object[] { message.getMessageID(),
									message.getFromUserID(),
									message.getTradeCode(),
									message.getMessageType(),
									message.getContent(),
									message.getOccurTime(),
									message.getStatus(),
									message.getUnreadCN(),
									message.getSessionID(), sType });
			// No row yet for this session and type: insert one with ISTOP 0, CRTTIME from the
			// message and the message's unread count as the starting value.
			if (c < 1) {
				// 插入
				c = sqLiteTemplate
						.executeUpdate(
								sqLiteDatabase,
								"insert into SESSIONSTAT(SESSIONID,STYPE,MID,FROMID,TRADECODE,MSGTYPE,CONTENT,"
										+ " OCCTIME,CRTTIME,STAT,UNREADCN,ISTOP)" +
										"values(?,?,?,?,?,?,?,?,?,?,?,0)",
								new Object[] { message.getSessionID(), sType,
										message.getMessageID(),
										message.getFromUserID(),
										message.getTradeCode(),
										message.getMessageType(),
										message.getContent(),
										message.getOccurTime(),
										message.getCreateTime(),
										message.getStatus(),
										message.getUnreadCN() });
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 保存好友消息
	 * 
	 * @param message
	 * @return
	 */
	public static SessionMessage saveFriendMessage(final SessionMessage message) {
		// Inserts into FRIENDMSG, keeps the insert's return as the row ID, updates the stat and
		// marks the message as inserted. If the insert throws, the message is looked up by session
		// and message ID. When found, its existing OBJID is set and the message is returned with
		// inserted false, so a caller can tell a repeat from a new message. When not found, null
		// is returned.
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		return sqLiteTemplate.executeInTransaction(new TransactionCallback<SessionMessage>() {
					@Override
					public SessionMessage execute(
							SQLiteDatabase sqLiteDatabase,
							TransactionStatus status) throws SQLiteException {
						try {
							// 直接插入
							long rowID = sqLiteTemplate
									.executeUpdate(
											"insert into FRIENDMSG(MID,SESSIONID,FROMID,TRADECODE,MSGTYPE,CONTENT," +
											"EXTCOL1,EXTCOL2,OCCTIME,CRTTIME,STAT)values(?,?,?,?,?,?,?,?,?,?,?)",
											new Object[] { message.getMessageID(),
													message.getSessionID(),
													message.getFromUserID(),
													message.getTradeCode(),
													message.getMessageType(),
													message.getContent(),
													message.getExtendCol1(),
													message.getExtendCol2(),
													message.getOccurTime(),
													message.getCreateTime(),
													message.getStatus() });
							message.setRowid(rowID);

							updateSessionStat(sqLiteTemplate, sqLiteDatabase, message, 1);
							message.setInserted(true);
							return message;
						} catch (SQLiteException e) {
							// 插入异常，消息是否已经存在
							try {
								message.setInserted(false);
								// -1 from the extractor means no row. That, or any ID below 1,
								// makes the method return null.
								long rowID = sqLiteTemplate
										.query("select OBJID from FRIENDMSG where SESSIONID=? and MID=?",
												new Object[] {
														message.getSessionID(),
														message.getMessageID() },
												new ResultSetExtractor<Long>() {
													public Long extractData(
															Cursor resultSet)
															throws SQLiteException {
														if (resultSet
																.moveToNext()) {
															return resultSet
																	.getLong(0);
														}

														return Long.valueOf(-1);
													};
												});
								if (rowID < 1)
									return null;

								message.setRowid(rowID);
								return message;
							} catch (SQLiteException e1) {
								e1.printStackTrace();
							}
							// Null also when the lookup itself fails.
							return null;
						}
					}

				});
	}
	
	/**
	 * 保存群消息
	 * 
	 * @param message
	 * @return
	 */
	public static SessionMessage saveGroupMessage(final SessionMessage message) {
		// 获取群消息表
		final String tableName = DatabaseInitializer
				.getTableNameOfGroupMessage(message.getSessionID());

		// 插入消息的SQL语句
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		// The insert SQL is built once, outside the callback, because the table name depends only
		// on the session ID.
		final StringBuilder sqls = new StringBuilder(512);
		sqls.append("insert into ").append(tableName);
		sqls.append("(MID,SESSIONID,FROMID,TRADECODE,MSGTYPE,CONTENT,EXTCOL1,EXTCOL2,OCCTIME,CRTTIME,STAT)");
		sqls.append("values(?,?,?,?,?,?,?,?,?,?,?)");

		return sqLiteTemplate
				.executeInTransaction(new TransactionCallback<SessionMessage>() {
					@Override
					public SessionMessage execute(
							SQLiteDatabase sqLiteDatabase,
							TransactionStatus status) throws SQLiteException {
						try{
						// Creates the group table on first use in this process and records the
						// marker. A creation error is printed and the insert below still runs; if
						// the table is missing, that insert throws and the catch below handles it.
						if (groupMessageTables.get(tableName) == null) { // 表不存在
							DatabaseInitializer.createTableGroupMessage(
									sqLiteDatabase, message.getSessionID());
							groupMessageTables.put(tableName, "1");
						}
					} catch (SQLiteException e) {
						e.printStackTrace();
					}

						try {
							long rowID = sqLiteTemplate
									.executeUpdate(
											sqls.toString(),
											new Object[] {
													message.getMessageID(),
													message.getSessionID(),
													message.getFromUserID(),
													message.getTradeCode(),
													message.getMessageType(),
													message.getContent(),
													message.getExtendCol1(),
													message.getExtendCol2(),
													message.getOccurTime(),
													message.getCreateTime(),
													message.getStatus() });
							// Same flow as saveFriendMessage, with session type 2 for the stat
							// row.
							message.setRowid(rowID);
							updateSessionStat(sqLiteTemplate, sqLiteDatabase,message, 2);
							message.setInserted(true);
							return message;
						} catch (SQLiteException e) {
							e.printStackTrace();

							// 插入异常，消息是否已经存在群表中
							try {
								message.setInserted(false);
								long rowID = sqLiteTemplate
										.query("select OBJID from " + tableName
												+ " where SESSIONID=? and MID=?",
												new Object[] {
														message.getSessionID(),
														message.getMessageID() },
												new ResultSetExtractor<Long>() {
													public Long extractData(
															Cursor resultSet)
															throws SQLiteException {
														if (resultSet
																.moveToNext()) {
															return resultSet
																	.getLong(0);
														}

														return Long.valueOf(-1);
													};
												});
								// A failed lookup is dropped without printing and execution falls
								// through to return null.
								if (rowID < 1)
									return null;

								message.setRowid(rowID);
								return message;
							} catch (SQLiteException e1) {
							}
						}
						return null;
					}

				});
	}

	/**
	 * 更新消息发送状态
	 * 
	 * @param sessionID
	 * @param stype
	 * @param msgid
	 * @param status
	 * @param content
	 *            消息内容
	 */
	public static void updateSendStatus(long sessionID, int stype, String msgid, int status, String content) {
		// The stat row is written only while its MID is still this message, so a stat that already
		// shows a newer message is left alone. The stat's content is replaced only for status 0
		// with non-empty content, while FRIENDMSG gets the new content for any status whenever
		// content is non-empty. Group tables are handled by updateGroupMessageStatus instead.
		try {
			SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

			if (status == 0 && !TextUtils.isEmpty(content))
				sqLiteTemplate
						.executeUpdate(
								"update SESSIONSTAT set  STAT=? ,CONTENT=? where SESSIONID=? and STYPE=? and MID=?",
								new Object[] { status, content, sessionID,
										stype, msgid });
			else
				sqLiteTemplate
						.executeUpdate(
								"update SESSIONSTAT set  STAT=? where SESSIONID=? and STYPE=? and MID=?",
								new Object[] { status, sessionID, stype, msgid });

			if (!TextUtils.isEmpty(content))
				sqLiteTemplate
						.executeUpdate(
								"update FRIENDMSG set STAT=?,CONTENT=? where SESSIONID=? and MID=?",
								new Object[] { status, content, sessionID,
										msgid });
			else
				sqLiteTemplate
						.executeUpdate(
								"update FRIENDMSG set  STAT=? where SESSIONID=? and MID=?",
								new Object[] { status, sessionID, msgid });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新消息翻译字段
	 * 
	 * @param sessionID
	 * @param msgid
	 * @param content
	 */
	public static void updateMsgTranslate(long sessionID, String msgid, String content) {
		// Stores the translation in EXTCOL1 of the friend message and of any stat row whose MID
		// matches, whatever its STYPE. There is no try here, so errors reach the caller.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		sqLiteTemplate
				.executeUpdate(
						"update FRIENDMSG set EXTCOL1=? where SESSIONID=? and MID=?",
						new Object[] { content, sessionID, msgid });
		
		sqLiteTemplate
		.executeUpdate(
				"update SESSIONSTAT set EXTCOL1=? where SESSIONID=? and MID=?",
				new Object[] { content, sessionID, msgid });
	}

	/**
	 * 更新消息翻译字段
	 * 
	 * @param sessionID
	 * @param msgid
	 * @param content
	 */
	public static void updateGroupMsgTranslate(long sessionID, String msgid, String content) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		// Group version of updateMsgTranslate. The group table is written first, and if that
		// throws, the stat update is skipped and the error printed. The table is not created here.
		String tableName = DatabaseInitializer
				.getTableNameOfGroupMessage(sessionID);
		StringBuilder sb = new StringBuilder(256);
		sb.append("update ").append(tableName);
		sb.append(" set EXTCOL1=? where SESSIONID=? and MID=?");

		try {
			sqLiteTemplate.executeUpdate(sb.toString(), new Object[] {
					content, sessionID, msgid });
			
			sqLiteTemplate
			.executeUpdate(
					"update SESSIONSTAT set EXTCOL1=? where SESSIONID=? and MID=?",
					new Object[] { content, sessionID, msgid });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新会话消息状态
	 * @param sessionID
	 * @param stype
	 * @param msgid
	 * @param status
	 */
	private static void updateSessionStatStatus(long sessionID, int stype,
			String msgid, int status) {
		// Touches the stat row only while its MID is this message. There is no try; each caller
		// wraps this call.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		sqLiteTemplate.executeUpdate(
						"update SESSIONSTAT set  STAT=? where SESSIONID=? and STYPE=? and MID=?",
						new Object[] { status, sessionID, stype, msgid });
	}
	
	/**
	 * 更新好友消息状态
	 * 
	 * @param sessionID
	 * @param msgid
	 * @param status
	 */
	public static void updateFriendMessageStatus(long sessionID, String msgid, int status) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// If the FRIENDMSG update throws, the call below is skipped and the stat keeps its old
			// status.
			sqLiteTemplate
					.executeUpdate(
							"update FRIENDMSG set STAT=? where SESSIONID=? and MID=?",
							new Object[] { status, sessionID, msgid });
			
			//更新SESSION
			updateSessionStatStatus(sessionID, 1, msgid, status);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新群消息状态
	 * 
	 * @param sessionID
	 * @param msgid
	 * @param status
	 * @param cnt
	 */
	public static void updateGroupMessageStatus(long sessionID, String msgid, int status, String cnt) {
		// Mirrors updateSendStatus for a group table, with STYPE fixed at 2. There is no try in
		// this method, so an error from either update reaches the caller, and a failed message
		// update also skips the stat update.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		String tableName = DatabaseInitializer
				.getTableNameOfGroupMessage(sessionID);
		StringBuilder sb = new StringBuilder(256);
		if (!TextUtils.isEmpty(cnt)) {
			sb.append("update ").append(tableName);
			sb.append(" set STAT=?,CONTENT=? where SESSIONID=? and MID=?");

			sqLiteTemplate.executeUpdate(
							sb.toString(),
							new Object[] { status, cnt, sessionID, msgid
									});
		} else {
			sb.append("update ").append(tableName);
			sb.append(" set STAT=? where SESSIONID=? and MID=?");

			sqLiteTemplate.executeUpdate(sb.toString(), new Object[] { status,
					sessionID, msgid });
		}
		
		//更新SESSION
		if (status == 0 && !TextUtils.isEmpty(cnt))
			sqLiteTemplate
					.executeUpdate(
							"update SESSIONSTAT set  STAT=? ,CONTENT=? where SESSIONID=? and STYPE=? and MID=?",
							new Object[] { status, cnt, sessionID,
									2, msgid });
		else
			sqLiteTemplate
					.executeUpdate(
							"update SESSIONSTAT set  STAT=? where SESSIONID=? and STYPE=? and MID=?",
							new Object[] { status, sessionID, 2, msgid });
	}
	
	/**
	 * 删除好友消息
	 * @param sessionID
	 * @param msgid
	 */
	public static void deleteFriendMessageStatus(long sessionID, String msgid) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// Deleting a message keeps the stat row. If the deleted message is the one the stat
			// shows, its STAT becomes 2 and its content stays as it was.
			sqLiteTemplate
					.executeUpdate(
							"delete from FRIENDMSG  where SESSIONID=? and MID=?",
							new Object[] { sessionID, msgid });
			
			//更新SESSION
			updateSessionStatStatus(sessionID, 1, msgid, 2);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除群消息
	 * 
	 * @param sessionID
	 * @param msgid
	 */
	public static void deleteGroupMessageStatus(long sessionID, String msgid) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		String tableName = DatabaseInitializer
				.getTableNameOfGroupMessage(sessionID);
		// Group version of deleteFriendMessageStatus: the row is removed from the group's own
		// table, and a matching stat row gets STAT 2.
		StringBuilder sb = new StringBuilder(256);
		sb.append("delete from ").append(tableName);
		sb.append("  where SESSIONID=? and MID=?");

		try {
			sqLiteTemplate.executeUpdate(sb.toString(), new Object[] {
					sessionID, msgid });
			
			//更新SESSION
			updateSessionStatStatus(sessionID, 2, msgid, 2);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询消息
	 * 
	 * @param sql
	 * @param paramers
	 * @return
	 */
	private static List<SessionMessage> querySessionMessageWithSql(String sql,
			Object[] paramers) {
		// Expects SQL that selects 11 columns in this order: OBJID, MID, SESSIONID, FROMID,
		// TRADECODE, MSGTYPE, CONTENT, OCCTIME, CRTTIME, STAT, EXTCOL1. It maps them by position
		// and reverses the result.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			List<SessionMessage> list = sqLiteTemplate.query(sql, paramers,
					new RowMapper<SessionMessage>() {
						@Override
						public SessionMessage mapRow(Cursor resultSet,
								int rowNum, EachStatus arg2)
								throws SQLiteException {
							SessionMessage m = new SessionMessage();
							m.setRowid(resultSet.getLong(0));
							m.setMessageID(resultSet.getString(1));
							m.setSessionID(resultSet.getLong(2));
							m.setFromUserID(resultSet.getLong(3));
							m.setTradeCode(resultSet.getInt(4));
							m.setMessageType(resultSet.getInt(5));
							m.setContent(resultSet.getString(6));
							m.setOccurTime(resultSet.getString(7));
							m.setCreateTime(resultSet.getString(8));
							m.setStatus(resultSet.getInt(9));
							m.setExtendCol1(resultSet.getString(10));
							return m;
						}
					});

			// 倒序查询结果翻转为正序
			if (list != null && list.size() > 0)
				for (int i = 0, mid = list.size() - 1; i < mid; i++, --mid) {
					// Two indices walk inward and swap. For five rows with OBJID 9, 8, 7, 6, 5,
					// the pairs (0,4) and (1,3) are swapped and index 2 stays, giving 5, 6, 7, 8,
					// 9. The loop stops once i reaches mid, so the middle item of an odd-sized
					// list is untouched.
					SessionMessage m = list.get(mid);
					list.set(mid, list.get(i));
					list.set(i, m);
				}

			// The reversed list is the same object the query returned. A null or empty list skips
			// the loop and is returned as is.
			return list;
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * 根据会话ID/类型返回消息表
	 * 
	 * @param sessionID
	 * @param stype
	 * @return
	 */
	private static final String getTableOfSession(long sessionID, int stype) {
		
		// Maps a session type to its message table: 1 gives FRIENDMSG, 2 gives the group's own
		// table, which is created here if this process has not yet done so, and any other type
		// gives null, on which the callers stop. The callback's false result is ignored.
		final String tableName;
		
		if (stype == 1)
			tableName = "FRIENDMSG";
		else if (stype == 2)
			tableName = DatabaseInitializer.getTableNameOfGroupMessage(sessionID);
		else 
			tableName = null;
		
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		
		if (stype == 2) { // 群组创建表
			// 创建群组消息表
			sqLiteTemplate.execute(new SQLiteCallback<Boolean>() {
				@Override
				public Boolean execute(SQLiteDatabase sqLiteDatabase)
						throws SQLiteException {
						try{
						if (groupMessageTables.get(tableName) == null) { // 表不存在
							DatabaseInitializer.createTableGroupMessage(
									sqLiteDatabase, sessionID);
							groupMessageTables.put(tableName, "1");
						}
					} catch (SQLiteException e) {
						e.printStackTrace();
					}

					return false;
				}
			});
		}
		
		return tableName;
	}
	
	/**
	 * 获取群组所有的消息
	 * @param groupID
	 * @return
	 */
	public static List<SessionMessage> queryChatMsgByGroupID(long groupID) {
		// Goes through getTableOfSession so that the table exists before the select. Columns are
		// read by name except OBJID at 0. There is no SESSIONID filter, so every row of the
		// group's table comes back in SESSIONID, OBJID order.
		String tableName = getTableOfSession(groupID, 2);
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		StringBuilder sb = new StringBuilder();
		sb.append("select * from ").append(tableName);
		sb.append(" order by SESSIONID,OBJID ");
		try {
			return sqLiteTemplate
					.query(sb.toString(), null, new RowMapper<SessionMessage>() {
						@Override
						public SessionMessage mapRow(Cursor resultSet, int row,
								EachStatus es) throws SQLiteException {
							SessionMessage m = new SessionMessage();
							m.setRowid(resultSet.getLong(0));
							m.setMessageID(resultSet.getString(resultSet.getColumnIndex("MID")));
							m.setSessionID(resultSet.getLong(resultSet.getColumnIndex("SESSIONID")));
							m.setFromUserID(resultSet.getLong(resultSet.getColumnIndex("FROMID")));
							m.setTradeCode(resultSet.getInt(resultSet.getColumnIndex("TRADECODE")));
							m.setMessageType(resultSet.getInt(resultSet.getColumnIndex("MSGTYPE")));
							m.setContent(resultSet.getString(resultSet.getColumnIndex("CONTENT")));
							m.setOccurTime(resultSet.getString(resultSet.getColumnIndex("OCCTIME")));
							m.setCreateTime(resultSet.getString(resultSet.getColumnIndex("CRTTIME")));
							m.setStatus(resultSet.getInt(resultSet.getColumnIndex("STAT")));
							m.setExtendCol1(resultSet.getString(resultSet.getColumnIndex("EXTCOL1")));
							return m;
						}
					});

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 查询会话某条之后的消息
	 * 
	 * @param sessionID
	 * @param stype
	 * @param afterRow
	 * @param size
	 * @return
	 */
	public static List<SessionMessage> querySessionMessageAfterRow(long sessionID, int stype, long afterRow, int size) {
		// Pages toward newer messages. The query orders OBJID descending and takes size rows, so
		// it gets the newest rows above afterRow, not the ones directly after it, and the reversal
		// then puts them in ascending order. Example: rows 1 to 10, afterRow 3 and size 4 select
		// 10, 9, 8, 7 and return 7, 8, 9, 10.
		String tableName = getTableOfSession(sessionID, stype);
		if (tableName == null)
			return null;

		StringBuilder sb = new StringBuilder(256);
		sb.append("select OBJID,MID,SESSIONID,FROMID,TRADECODE,MSGTYPE,");
		sb.append("   CONTENT,OCCTIME,CRTTIME,STAT,EXTCOL1 from ");
		sb.append(tableName);
		sb.append("   where SESSIONID = ?  ");
		// -1 means no lower bound, so the call returns the newest size rows of the session. Any
		// other value is appended to the SQL as a number.
		if (afterRow != -1) {
			sb.append(" and OBJID > ");
			sb.append(afterRow);
		}
		sb.append("   order by SESSIONID ,OBJID desc ");
		sb.append("   limit ?");

		return querySessionMessageWithSql(sb.toString(), new Object[] { sessionID, Integer.valueOf(size)});
	}

	/**
	 * 查询会话消息
	 * 
	 * @param sessionID
	 * @param stype
	 * @param beforeRow
	 * @param size
	 * @return
	 */
	public static List<SessionMessage> querySessionMessageBeforeRow(long sessionID, int stype, long beforeRow, int size) {
		// Pages toward older messages: the size rows just below beforeRow, selected newest first
		// and then reversed. Example: rows 1 to 10, beforeRow 8 and size 3 select 7, 6, 5 and
		// return 5, 6, 7. Unlike the after-row query, no value has a special meaning.
		String tableName = getTableOfSession(sessionID, stype);
		if (tableName == null)
			return null;

		StringBuilder sb = new StringBuilder(256);
		sb.append("select OBJID,MID,SESSIONID,FROMID,TRADECODE,MSGTYPE,");
		sb.append("   CONTENT,OCCTIME,CRTTIME,STAT,EXTCOL1 from ");
		sb.append(tableName);
		sb.append("   where SESSIONID = ?  and OBJID < ");
		sb.append(beforeRow);
		sb.append("   order by SESSIONID ,OBJID desc ");
		sb.append("   limit ?");

		return querySessionMessageWithSql(sb.toString(), new Object[] {
				sessionID, Integer.valueOf(size) });
	}

	/**
	 * 删除会话的所有消息
	 * 
	 * @param sessionID
	 * @param stype
	 */
	public static void deleteAllSessionMessage(final long sessionID, final int stype) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		// A type other than 1 or 2 returns before any delete. Friend messages are deleted by
		// session from the shared FRIENDMSG table. For a group the table, created first by
		// getTableOfSession if needed, is emptied completely. The stat row stays in place.
		final String tableName = getTableOfSession(sessionID, stype);
		if (tableName == null)
			return;

		try {
			if (stype == 1) // 好友
				sqLiteTemplate.executeUpdate(
						"delete from friendmsg where SESSIONID=?",
						new Object[] { sessionID });
			else
				sqLiteTemplate.executeUpdate("delete from " + tableName);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新消息的扩展字段
	 * @param sessionID
	 * @param stype
	 * @param msgid
	 * @param extendCol1
	 * @param extendCol2
	 */
	public static void updateSessionMessageExtendColumn(long sessionID, int stype, 
			String msgid, String extendCol1, String extendCol2) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		// Sets both extension columns at once, so passing null for one of them writes null there.
		// It matches MID and SESSIONID in the session's table, and unlike the translate methods it
		// does not touch the stat row.
		String tableName = getTableOfSession(sessionID, stype);
		if (tableName == null)
			return;

		// SQL
		StringBuilder sb = new StringBuilder(256);
		sb.append("update ").append(tableName);
		sb.append(" set EXTCOL1=?,EXTCOL2=? ");
		sb.append(" where MID = ? and SESSIONID = ?");

		try {
			sqLiteTemplate.executeUpdate(sb.toString(), new Object[] {
					extendCol1, extendCol2, msgid, sessionID });

		} catch (SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据行ID删除会话消息
	 * 
	 * @param sessionID
	 * @param stype
	 * @param rowid
	 */
	public static void deleteMsgByRowid(long sessionID, int stype, int rowid) {
		try {
			SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
			String tableName = getTableOfSession(sessionID,stype);
			if (tableName == null)
				return;

			// Deletes by OBJID within the session. In the shared FRIENDMSG table, the SESSIONID
			// condition stops a row ID from another session from matching. The stat row is not
			// changed.
			sqLiteTemplate.executeUpdate("delete from " + tableName
					+ " where OBJID=? and SESSIONID = ?", new Object[] { rowid, sessionID });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return;
	}

	/**
	 * 获取所有群组头像
	 * 
	 * @return
	 */
	public static List<String> queryAllGroupAvatar() {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// Values are returned as stored, one per group whose avatar is non-null and non-empty.
			// There is no DISTINCT, so repeated names stay repeated.
			return sqLiteTemplate.query(
					"select AVATAR from GROUPS where AVATAR is not null and AVATAR <> '' ",
					new RowMapper<String>() {
						@Override
						public String mapRow(Cursor resultSet, int arg1,
								EachStatus arg2) throws SQLiteException {
							String fname = resultSet.getString(0);
							return fname;
						}
					});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 获取所有的用户头像
	 * 
	 * @return
	 */
	public static List<String> queryAllUserAvatar() {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		try {
			// Same as the group version, for every USERS row with an avatar, whichever list the
			// user was saved through.
			return sqLiteTemplate.query(
					"select AVATAR from USERS WHERE AVATAR is not null and AVATAR <> '' ",
					new RowMapper<String>() {
						@Override
						public String mapRow(Cursor resultSet, int arg1,
								EachStatus arg2) throws SQLiteException {
							String fname = resultSet.getString(0);
							return fname;
						}
					});
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 保存用户备注
	 * 
	 * @param remarks
	 */
	public static void saveUserRemarks(final Map<Long, String> remarks) {
		// Replaces all remarks: the table and the map are cleared, then each entry is written to
		// both. An empty map leaves no remarks. Contacters already cached keep the remark they
		// were read with.
		final SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		// 在事务中完成
		sqLiteTemplate.executeInTransaction(new TransactionCallback<Boolean>() {
			@Override
			public Boolean execute(SQLiteDatabase sqLiteDatabase,
					TransactionStatus status) throws SQLiteException {
				sqLiteTemplate.executeUpdate("delete from USERREMARKS");
				userRemarks.clear();

				Iterator<Entry<Long, String>> iter = remarks.entrySet()
						.iterator();
				while (iter.hasNext()) {
					Entry<Long, String> entry = iter.next();

					// The map entry is added before the insert, so if an insert throws the map
					// holds a remark that the table lacks.
					userRemarks.put(entry.getKey(), entry.getValue());

					// 插入
					sqLiteTemplate.executeUpdate(sqLiteDatabase,
							"insert into USERREMARKS(USERID,NICK)values(?,?)",
							new Object[] {
									Long.valueOf(entry.getKey()),
									entry.getValue() });
				}

				return true;
			}

		});
	}

	/**
	 * 保存用户备注
	 * 
	 * @param userID
	 * @param remark
	 */
	public static void saveUserRemark(long userID, String remark) {
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();

		// A null, empty or all-blank remark deletes the user's remark, so with trim a value of "
		// " counts as blank. Otherwise an insert is tried, and a constraint violation falls back
		// to updating the existing row. The map changes before the SQL runs. Any other exception
		// is swallowed without printing.
		final boolean del = remark == null || remark.trim().isEmpty();

		try {
			if (del) {
				userRemarks.remove(userID);

				sqLiteTemplate
						.executeUpdate("delete from USERREMARKS where USERID=?",
								new Object[] { userID });
			} else {
				userRemarks.put(userID, remark);

				sqLiteTemplate
						.executeUpdate(
								"insert into USERREMARKS(USERID,NICK)values(?,?)",
								new Object[] { userID, remark });
			}

		} catch (SQLiteConstraintException e) {
			// 重复插入，更新
			sqLiteTemplate.executeUpdate(
					"update USERREMARKS set NICK=? where USERID=?",
					new Object[] { remark, userID});
		} catch (Exception e) {
		}
	}

	/**
	 * 重新加载缓存
	 */
	public static void cacheReset() {
		// Clearing the markers makes the next group save or lookup try to create its table again.
		// Remarks are reloaded from the database. User, group and contact caches are emptied, so
		// nothing of the previous user's database is read from them.
		groupMessageTables.clear();
		myUsers.clear();
		myGroups.clear();
		myContactersWithSessionID.clear();
		myContactersWithUserID.clear();
		
		userRemarks.clear();
		// The remark query below has no try, so if it fails the exception reaches the caller after
		// every cache is already empty, and remarks stay empty until a later reload succeeds.
		SQLiteTemplate sqLiteTemplate = DatabaseContext.template();
		// 备注
		sqLiteTemplate
				.query("select USERID,NICK from USERREMARKS",
						new ResultSetExtractor<Integer>() {
							@Override
							public Integer extractData(Cursor resultSet)
									throws SQLiteException {
								int cn = 0;
								while (resultSet.moveToNext()) {
									++cn;
									userRemarks.put(resultSet.getLong(0),
											resultSet.getString(1));
								}

								return cn;
							}
						});
	}

	/**
	 * 获取用户昵称 <br/>
	 * 备注->昵称
	 * 
	 * @param userID
	 * @param originNick
	 * @return
	 */
	public static String getFriendNick(long userID, String originNick) {
		          
		// 备注
		String mark = userRemarks.get(userID);
		// Only null falls back to originNick, so a cached remark that is an empty string is
		// returned as is. Example: a remark "boss" stored for user 7 is returned whatever
		// originNick is passed.
		if (mark == null) { // 无备注返回昵称
				mark = originNick;
		}

		return mark;
	}

	/**
	 * 获取用户当前的昵称 <br/>
	 * 备注->团队昵称->昵称
	 * 
	 * @param userID
	 * @param originNick
	 * @param groupNick
	 * @return
	 */
	public static String getGroupUserNick(long userID, String originNick, String groupNick) {
		// 备注
		String mark = userRemarks.get(userID);

		// Order: remark, then groupNick when it is non-empty, then originNick. Example: no remark,
		// groupNick "" and originNick "neo" give "neo", while groupNick "lead" gives "lead".
		// Unlike the REMARK rule in the member queries, an empty remark is returned rather than
		// skipped.
		if (mark == null) { // 无备注
			// 团队昵称
			mark = groupNick;
			if (mark == null || mark.isEmpty())
				mark = originNick;
		}

		return mark;
	}
}
