/* Stand-in for xUtils 2's DbUtils: a small working replacement written for this app. */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores plain objects in SQLite. Table = class name with '.' replaced by '_'; every non-static
 * field of type String (TEXT) or int (INTEGER) is a column of the same name; an int field "id" is
 * the INTEGER PRIMARY KEY AUTOINCREMENT. Values are always bound. Calls are synchronous and serialised.
 */
public class DbUtils {

    private final SQLiteDatabase db;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static class DaoConfig {
        private final Context context;
        private String dbName;
        private int dbVersion;
        private DbUpgradeListener dbUpgradeListener;

        public DaoConfig(Context context) {
            this.context = context;
        }

        public void setDbName(String dbName) {
            this.dbName = dbName;
        }

        public void setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
        }

        public void setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
            this.dbUpgradeListener = dbUpgradeListener;
        }
    }

    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    /**
     * Opens (or creates) the file in the app's databases directory. A new file just gets the
     * version; another stored version calls the listener here, then stores the new one.
     */
    public static DbUtils create(DaoConfig config) {
        File file = config.context.getDatabasePath(config.dbName);
        file.getParentFile().mkdirs();
        // A new connection is opened on every call, whereas xUtils 2 returns one cached DbUtils
        // for each database name.
        DbUtils utils = new DbUtils(SQLiteDatabase.openOrCreateDatabase(file, null));
        int old = utils.db.getVersion();
        if (old != config.dbVersion) {
            if (old != 0) {
                // If no listener was set, a version change throws NullPointerException here.
                // xUtils 2 instead drops the database's tables when it has no listener.
                config.dbUpgradeListener.onUpgrade(utils, old, config.dbVersion);
            }
            utils.db.setVersion(config.dbVersion);
        }
        return utils;
    }

    /** The first row into a new instance, or null if there is none or no table. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T findFirst(Selector selector) throws DbException {
        Class<T> type = (Class<T>) selector.getEntityType();
        if (!tableIsExist(type)) {
            return null;
        }
        WhereBuilder where = selector.getWhere();
        String[] args = where == null ? null : new String[]{String.valueOf(where.getValue())};
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selector.toSql() + " LIMIT 1", args);
            if (!cursor.moveToFirst()) {
                return null;
            }
            Constructor<T> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            T entity = ctor.newInstance();
            for (Field f : columns(type)) {
                int index = cursor.getColumnIndex(f.getName());
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                if (f.getType() == String.class) {
                    f.set(entity, cursor.getString(index));
                } else {
                    f.setInt(entity, cursor.getInt(index));
                }
            }
            return entity;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Creates the table if needed, then inserts every column except the auto id. */
    public synchronized void save(Object entity) throws DbException {
        List<Field> fields = columns(entity.getClass());
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(entity.getClass())).append(" (");
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            create.append(i > 0 ? ", " : "").append(f.getName()).append(' ').append(
                    isId(f) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : f.getType() == String.class ? "TEXT" : "INTEGER");
            if (!isId(f)) {
                names.append(names.length() > 0 ? ", " : "").append(f.getName());
                marks.append(marks.length() > 0 ? ", ?" : "?");
                args.add(value(f, entity));
            }
        }
        try {
            db.execSQL(create.append(')').toString());
            db.execSQL("INSERT INTO " + table(entity.getClass()) + " (" + names + ") VALUES (" + marks + ")", args.toArray());
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Updates every column except id of the rows matching {@code where}. */
    public synchronized void update(Object entity, WhereBuilder where) throws DbException {
        // If the table does not exist, the UPDATE fails and throws DbException. xUtils 2 checks
        // tableIsExist and returns without doing anything.
        StringBuilder sql = new StringBuilder("UPDATE ").append(table(entity.getClass())).append(" SET ");
        List<Object> args = new ArrayList<Object>();
        for (Field f : columns(entity.getClass())) {
            if (!isId(f)) {
                sql.append(args.isEmpty() ? "" : ", ").append(f.getName()).append(" = ?");
                args.add(value(f, entity));
            }
        }
        sql.append(" WHERE ").append(where.toSql());
        args.add(where.getValue());
        try {
            db.execSQL(sql.toString(), args.toArray());
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** Deletes the row with the entity's id. */
    public synchronized void delete(Object entity) throws DbException {
        try {
            // As with update, a missing table throws DbException here, where xUtils 2 returns
            // quietly. A class with no "id" field also fails, because getDeclaredField throws.
            db.execSQL("DELETE FROM " + table(entity.getClass()) + " WHERE id = ?",
                    new Object[]{value(entity.getClass().getDeclaredField("id"), entity)});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized boolean tableIsExist(Class<?> entityType) throws DbException {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{table(entityType)});
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** The caller closes the cursor. */
    public synchronized Cursor execQuery(String sql) throws DbException {
        try {
            return db.rawQuery(sql, null);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public synchronized void execNonQuery(String sql) throws DbException {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    private static String table(Class<?> type) {
        return type.getName().replace('.', '_');
    }

    private static boolean isId(Field f) {
        return f.getName().equals("id") && f.getType() == int.class;
    }

    /** The column fields of the class; fields of other types are not stored. */
    private static List<Field> columns(Class<?> type) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && (f.getType() == String.class || f.getType() == int.class)) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static Object value(Field f, Object entity) throws DbException {
        try {
            f.setAccessible(true);
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }
}
