/*
 * Keeps City rows in the local cysaTorLoc.db database through a lazily created singleton whose
 * constructor creates a static xUtils DbUtils handle, so getInstance must run before anything
 * else. The find, get and save methods all share that handle and log DbException instead of
 * throwing it. When the stored schema version is older than the configured one, the upgrade
 * listener calls addMissingColumns, which compares the table's columns with City's fields and adds
 * the missing ones.
 */
package com.cysator.open.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.cysator.open.entity.City;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.util.HashMap;

public class CityManager {
	private static CityManager instance;

	private static DbUtils dbUtils;

	private CityManager(Context context) {
		DbUtils.DaoConfig config = new DbUtils.DaoConfig(context);
		config.setDbName("cysaTorLoc.db");
		// The listener field's initializer has already run before this constructor body, so a
		// non-null listener is passed here.
		config.setDbUpgradeListener(upgradeListener);
		config.setDbVersion(1);//this 1 from none to 1
		dbUtils = DbUtils.create(config);
	}

	public static CityManager getInstance(Context context) {
		if (instance == null) {
			instance = new CityManager(context);
		}
		return instance;
	}

	public City findCity(String nameOrCode) {
		// A value that passes isMobileNumber is matched against the tel column, anything else
		// against name; null means no match or a failed query.
		String key = StringUtils.isMobileNumber(nameOrCode) ? "tel" : "name";
		City city = null;
		try {
			city = dbUtils.findFirst(Selector.from(City.class).where(key,
					"=", nameOrCode));
		} catch (DbException e) {
			Log.e("DBUtil", e.getMessage(), e);
		}
		return city;
	}

	public City getCity() {
		City lastCity = null;
		try {
			// The true flag sorts by id descending, so the row with the highest id is returned.
			lastCity = dbUtils.findFirst(Selector.from(City.class).orderBy(
					"id", true));
		} catch (DbException e) {
			Log.e("DBUtil", e.getMessage(), e);
		}
		return lastCity;
	}
	


	public void saveCity(City city) {
		try {
			// Existence is probed through findCity, which picks the tel or name column, while the
			// update itself matches rows by the code column.
			if (findCity(city.getCode()) != null) {
				dbUtils.update(city,
						WhereBuilder.b("code", "=", city.getCode()));
			} else {
				dbUtils.save(city);
			}
		} catch (DbException e) {
			Log.e("DBUtil", e.getMessage(), e);
		}
	}
	//for update with a version update
	private DbUtils.DbUpgradeListener upgradeListener = new DbUtils.DbUpgradeListener() {
		@Override
		public void onUpgrade(DbUtils db, int oldVersion, int newVersion) {
			Log.d("DBUtil", "oldVersion=" + oldVersion + " newVersion= "
					+ newVersion);
			if (oldVersion < newVersion) {
				// add the columns missing from the existing table
				addMissingColumns(db, City.class);
			}

		}
	};

	public static void addMissingColumns(DbUtils db, Class<?> tableClass) {

		try {
			if (!db.tableIsExist(tableClass)) {
				return; // if table is't exists,return
			}

			String table = tableClass.getName();
			table = table.replace(".", "_");

			String sql = "select * from " + table; // find out the exists column
													// in table
			HashMap<String, String> TableColumns = new HashMap<String, String>();
			Cursor cursor = db.execQuery(sql);
			// Column names come from the cursor metadata, so this works even when the table has no
			// rows.
			int columnCount = cursor.getColumnCount();
			for (int i = 0; i < columnCount; i++) {
				TableColumns.put(cursor.getColumnName(i),
						cursor.getColumnName(i));
			}
			cursor.close();

			// get the field have definded in City class
			Field[] findClassFields = City.class.getDeclaredFields();
			for (int i = 0; i < findClassFields.length; i++) {
				String column = findClassFields[i].getName();

				// Missing String fields are added as TEXT and int, long or boolean fields as
				// INTEGER; a missing field of any other type gets no column. For example,
				// com.cysator.open.entity.City gives the table name com_cysator_open_entity_City.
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
