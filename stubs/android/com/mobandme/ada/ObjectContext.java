/*
 * Stand-in for Ada Framework's ObjectContext (Ada is not served): the application's SQLite
 * database, which its ObjectSets keep their tables in.
 */
package com.mobandme.ada;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ObjectContext {
	final SQLiteDatabase database;

	public ObjectContext(Context context) {
		database = context.openOrCreateDatabase("database.db", Context.MODE_PRIVATE, null);
	}
}
