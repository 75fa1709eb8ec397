/*
 * Keeps a single static database handle bound to one user id. initDatabaseContext closes any
 * earlier template, opens a new SQLiteTemplate built from a per-user DatabaseInitializer, and then
 * resets LocalData's cache; template() and initializer() return null until it has succeeded once.
 */
package com.mirevik.im.database;

import android.content.Context;

import com.mirevik.sqlite.SQLiteTemplate;

public class DatabaseContext
{
	private static SQLiteTemplate	sqLiteTemplate;
	private static DatabaseInitializer	databaseInitializer;
	private static long userID = -1l;
	private static Context context = null;

	public static long getUserID()
	{
		return userID;
	}

	public static synchronized void initDatabaseContext(Context context, long userID)
	{
		// The -1 id is refused, and calling again with the current user does nothing; it does not
		// reopen the database.
		if ((userID == -1l) || (DatabaseContext.userID == userID))
			return;
		
			if(DatabaseContext.sqLiteTemplate!=null)
				DatabaseContext.sqLiteTemplate.close();
		// The id is cleared before opening, so if creating or initialising the template throws, a
		// later call with the same id is not skipped as "already open".
		DatabaseContext.userID = -1l;
		DatabaseContext.context = context;
		DatabaseContext.databaseInitializer = new DatabaseInitializer(userID);
		DatabaseContext.sqLiteTemplate = new SQLiteTemplate(
				context, DatabaseContext.databaseInitializer);
		DatabaseContext.sqLiteTemplate.init();
		DatabaseContext.userID = userID;
		LocalData.cacheReset();
	}

	public static SQLiteTemplate template()
	{
		return DatabaseContext.sqLiteTemplate;
	}

	public static DatabaseInitializer initializer()
	{
		return DatabaseContext.databaseInitializer;
	}
	public static Context getContext() {
		return context;
	}
}
