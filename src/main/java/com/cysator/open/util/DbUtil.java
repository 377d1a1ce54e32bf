/*
 * Stores CmlUser records in the local house.db database, configured at schema version 9, behind a
 * lazily created singleton whose constructor creates a static xUtils DbUtils handle. findUser and
 * getUser read, saveUser inserts or updates, and deleteUser removes the row that getUser returns.
 * DbException is logged or printed rather than thrown. On a schema version increase, the listener
 * calls addMissingColumns to add CmlUser fields that are missing from the existing table.
 */
package com.cysator.open.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.cysator.open.entity.CmlUser;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.util.HashMap;

public class DbUtil {
	private static DbUtil instance;

	private static DbUtils dbUtils;

	private DbUtil(Context context) {
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(context);
		config.setDbName("house.db");
		config.setDbUpgradeListener(upgradeListener);
		config.setDbVersion(9);
		dbUtils = DbUtils.create(config);
	}

	/**
	 * Only the first call's context is kept, and getDbUtils and every instance method rely on this
	 * call having been made.
	 */
	public static DbUtil getInstance(Context context) {
		if (instance == null) {
			instance = new DbUtil(context);
		}
		return instance;
	}

	public CmlUser findUser(String telOrName) {
		// Mobile-looking input is compared with tel and other input with name; null means no match
		// or a failed query.
		String key = StringUtils.isMobileNumber(telOrName) ? "tel" : "name";
		CmlUser user = null;
		try {
			user = dbUtils.findFirst(Selector.from(CmlUser.class).where(key,
					"=", telOrName));
		} catch (DbException e) {
			Log.e("DBUtil", e.getMessage(), e);
		}
		return user;
	}

	public DbUtils getDbUtils() {
		return dbUtils;
	}

	public CmlUser getUser() {
		CmlUser lastUser = null;
		try {
			// The true flag orders by id descending, so the highest id comes first.
			lastUser = dbUtils.findFirst(Selector.from(CmlUser.class).orderBy(
					"id", true));
		} catch (DbException e) {
			Log.e("DBUtil", e.getMessage(), e);
		}
		return lastUser;
	}

	public boolean deleteUser() {
		boolean isDelete = false;
		// Removes the highest-id user from getUser and returns true only when such a user existed
		// and the delete did not throw, so an empty table gives false.
		CmlUser lastUser = getUser();
		if (lastUser != null) {
			try {
				instance.getDbUtils().delete(lastUser);
				isDelete = true;
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		return isDelete;
	}

	public void saveUser(CmlUser user) {
		try {
			// Whether to update or insert is decided by findUser on the phone number. A tel that
			// isn't a mobile number is looked up by name instead, while updates match rows by tel.
			if (findUser(user.getTel()) != null) {
				dbUtils.update(user,
						WhereBuilder.b("tel", "=", user.getTel()));
			} else {
				dbUtils.save(user);
			}
		} catch (DbException e) {
			Log.e("DBUtil", e.getMessage(), e);
		}
	}

	/**
	 * Initialised before the constructor body runs, so the config receives a non-null listener.
	 */
	private DbUtils.DbUpgradeListener upgradeListener = new DbUtils.DbUpgradeListener() {
		@Override
		public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
			Log.d("DBUtil", "oldVersion=" + oldVersion + " newVersion= "
					+ newVersion);
			if (oldVersion < newVersion) {
				// add the columns missing from the existing table
				addMissingColumns(db, CmlUser.class);
			}

		}
	};

	public static void addMissingColumns(DbUtils db, Class<?> tableClass) {

		try {
			if (!db.tableIsExist(tableClass)) {
				return; // if table is't exists,return
			}

			// e.g. com.cysator.open.entity.CmlUser becomes com_cysator_open_entity_CmlUser.
			String table = tableClass.getName();
			table = table.replace(".", "_");

			String sql = "select * from " + table; // find out the exists column
													// in table
			HashMap<String, String> TableColumns = new HashMap<String, String>();
			Cursor cursor = db.execQuery(sql);
			int columnCount = cursor.getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				TableColumns.put(cursor.getColumnName(i),
						cursor.getColumnName(i));
			}
			cursor.close();

			// get the field have definded in CmlUser class
			Field[] findClassFields = CmlUser.class.getDeclaredFields();
			for (int i = 0; i < findClassFields.length; i++) {
				String column = findClassFields[i].getName();

				// Missing String fields are added as TEXT and int, long or boolean fields as
				// INTEGER; missing fields of other types get no column.
				if (!TableColumns.containsKey(column)) {
					TableColumns.put(column, column);

					// check the column definde type
					if (findClassFields[i].getType().toString()
							.equals("class java.lang.String")) {
						sql = "alter table " + table + " add "
								+ findClassFields[i].getName() + " TEXT ";
						db.execNonQuery(sql);
					} else if (findClassFields[i].getType().toString().equals("int")
							|| findClassFields[i].getType().toString().equals("long")
							|| findClassFields[i].getType().toString().equals(
									"boolean")) { // default define boolean
													// int column as integer
						sql = "alter table " + table + " add "
								+ findClassFields[i].getName()
								+ " INTEGER ";
						db.execNonQuery(sql);
					}
				}
			}

		} catch (DbException e) {
			e.printStackTrace();
		}
	}
}
