/*
 * Stand-in for Ada Framework's ObjectContext (Ada is not served): the application's SQLite
 * database, which its ObjectSets keep their tables in. Contexts on the same file share one
 * connection.
 */
package com.mobandme.ada;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public class ObjectContext {
	private static final Map<String, SQLiteDatabase> OPEN = new HashMap<String, SQLiteDatabase>();

	final SQLiteDatabase database;

	public ObjectContext(Context context) {
		String path = context.getDatabasePath("database.db").getPath();
		synchronized (OPEN) {
			SQLiteDatabase db = OPEN.get(path);
			if (db == null || !db.isOpen()) {
				db = context.openOrCreateDatabase("database.db", Context.MODE_PRIVATE, null);
				OPEN.put(path, db);
			}
			database = db;
		}
	}
}
