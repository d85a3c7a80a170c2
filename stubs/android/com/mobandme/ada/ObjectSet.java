/*
 * Stand-in for Ada Framework's ObjectSet (Ada is not served): a list of entities kept in the
 * table their class names. fill reads the table into the list; save inserts what was added and
 * deletes what was removed by position since the last fill.
 */
package com.mobandme.ada;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.mobandme.ada.annotations.Table;
import com.mobandme.ada.annotations.TableField;
import com.mobandme.ada.exceptions.AdaFrameworkException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ObjectSet<T extends Entity> extends ArrayList<T> {
	private final Class<T> mType;
	private final ObjectContext mContext;
	private final String mTable;
	private final List<Field> mFields = new ArrayList<Field>();
	private final List<T> mRemoved = new ArrayList<T>();

	public ObjectSet(Class<T> type, ObjectContext context) {
		mType = type;
		mContext = context;
		mTable = type.getAnnotation(Table.class).name();

		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + mTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : type.getFields()) {
			TableField column = f.getAnnotation(TableField.class);
			if (column != null) {
				mFields.add(f);
				sql.append(", ").append(column.name()).append(column.required() ? " TEXT NOT NULL" : " TEXT");
			}
		}
		context.database.execSQL(sql.append(")").toString());
	}

	public void fill() throws AdaFrameworkException {
		fill(null, null, null);
	}

	public void fill(String where, String[] args, String orderBy) throws AdaFrameworkException {
		clear();
		mRemoved.clear();
		try {
			Cursor c = mContext.database.query(mTable, null, where, args, null, null, orderBy);
			try {
				while (c.moveToNext()) {
					T entity = mType.newInstance();
					entity.id = c.getLong(c.getColumnIndexOrThrow("_id"));
					for (Field f : mFields)
						f.set(entity, c.getString(c.getColumnIndexOrThrow(f.getAnnotation(TableField.class).name())));
					super.add(entity);
				}
			}
			finally {
				c.close();
			}
		}
		catch (SQLException | ReflectiveOperationException e) {
			throw new AdaFrameworkException(e);
		}
	}

	@Override
	public T remove(int index) {
		T entity = super.remove(index);
		if (entity.id != null)
			mRemoved.add(entity);
		return entity;
	}

	public void save() throws AdaFrameworkException {
		try {
			for (T entity : this) {
				if (entity.id == null) {
					ContentValues values = new ContentValues();
					for (Field f : mFields)
						values.put(f.getAnnotation(TableField.class).name(), (String) f.get(entity));
					entity.id = mContext.database.insertOrThrow(mTable, null, values);
				}
			}
			for (T entity : mRemoved)
				mContext.database.delete(mTable, "_id = ?", new String[] { String.valueOf(entity.id) });
			mRemoved.clear();
		}
		catch (SQLException | IllegalAccessException e) {
			throw new AdaFrameworkException(e);
		}
	}
}
