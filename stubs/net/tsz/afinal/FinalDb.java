/*
 * Stand-in for the afinal ORM: stores model objects in SQLite, one table per @Table class and one
 * column per field. The key is the @Id field or an int field named id (auto-incremented).
 */
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.ManyToOne;
import net.tsz.afinal.annotation.sqlite.OneToMany;
import net.tsz.afinal.annotation.sqlite.Table;
import net.tsz.afinal.annotation.sqlite.Transient;
import net.tsz.afinal.db.sqlite.OneToManyLazyLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinalDb {

    /** Called when the database version grows. */
    public interface DbUpdateListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private static final String TAG = "FinalDb";

    private final SQLiteDatabase db;
    private final boolean debug;
    private final Map<Class<?>, TableInfo> tables = new HashMap<Class<?>, TableInfo>();

    private FinalDb(Context context, String name, boolean debug, int version,
            final DbUpdateListener listener) {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are created on first use
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // With no listener, an upgrade leaves every table as it is; in that case the
                // library's helper drops all tables.
                if (listener != null) {
                    listener.onUpgrade(db, oldVersion, newVersion);
                }
            }
        };
        this.db = helper.getWritableDatabase();
        this.debug = debug;
    }

    public static FinalDb create(Context context, String dbName, boolean debug, int version,
            DbUpdateListener listener) {
        // Each call opens its own database connection; the library's create returns the single
        // instance it keeps for each database name.
        return new FinalDb(context, dbName, debug, version, listener);
    }

    /** All rows of the class' table, in insertion order. */
    public <T> List<T> findAll(Class<T> type) {
        TableInfo t = table(type);
        return query(type, "SELECT * FROM " + quote(t.name) + " ORDER BY rowid", null,
                new HashMap<String, Object>());
    }

    /** The rows matching where, an SQL condition that may end with an order by clause. */
    public <T> List<T> findAllByWhere(Class<T> type, String where) {
        TableInfo t = table(type);
        String sql = "SELECT * FROM " + quote(t.name);
        if (where != null && where.trim().length() > 0) {
            sql += " WHERE " + where;
        }
        return query(type, sql, null, new HashMap<String, Object>());
    }

    /** The row with the given key, or null. */
    public <T> T findById(Object id, Class<T> type) {
        return byKey(type, String.valueOf(id), new HashMap<String, Object>());
    }

    /** Inserts the object; an auto-incremented key is written back into it. */
    public void save(Object entity) {
        TableInfo t = table(entity.getClass());
        ContentValues values = values(t, entity, !t.autoKey);
        debug("insert into " + t.name + " " + values);
        long rowId = db.insert(t.name, null, values);
        // Writing the new key back differs from the library, whose save leaves the key field as it
        // was; only its saveBindId sets it.
        if (t.autoKey && rowId != -1) {
            Class<?> keyType = t.key.getType();
            boolean isInt = keyType == int.class || keyType == Integer.class;
            assign(t, entity, t.key, isInt ? (Object) (int) rowId : (Object) rowId);
        }
    }

    /** Writes all columns of the object to the row with its key. */
    public void update(Object entity) {
        TableInfo t = table(entity.getClass());
        ContentValues values = values(t, entity, false);
        debug("update " + t.name + " " + values);
        db.update(t.name, values, quote(column(t.key)) + "=?", new String[] { keyOf(t, entity) });
    }

    /** Deletes the row with the object's key. */
    public void delete(Object entity) {
        TableInfo t = table(entity.getClass());
        debug("delete from " + t.name + " " + keyOf(t, entity));
        db.delete(t.name, quote(column(t.key)) + "=?", new String[] { keyOf(t, entity) });
    }

    // ---- reading ----

    private <T> T byKey(Class<T> type, String key, Map<String, Object> loaded) {
        TableInfo t = table(type);
        List<T> list = query(type, "SELECT * FROM " + quote(t.name) + " WHERE "
                + quote(column(t.key)) + "=?", new String[] { key }, loaded);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Runs a query; loaded holds the objects already built, by class and key. */
    private <T> List<T> query(Class<T> type, String sql, String[] args,
            Map<String, Object> loaded) {
        TableInfo t = table(type);
        debug(sql);
        List<T> list = new ArrayList<T>();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                list.add(type.cast(read(t, cursor, loaded)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private Object read(TableInfo t, Cursor cursor, Map<String, Object> loaded) {
        Object entity = newInstance(t.type);
        Object key = null;
        int keyIndex = cursor.getColumnIndex(column(t.key));
        if (keyIndex >= 0 && !cursor.isNull(keyIndex)) {
            key = value(cursor, keyIndex, t.key.getType());
            assign(t, entity, t.key, key);
            loaded.put(t.type.getName() + ":" + key, entity);
        }
        for (Field f : t.columns) {
            int i = cursor.getColumnIndex(column(f));
            if (i < 0 || cursor.isNull(i)) {
                continue;
            }
            if (f.isAnnotationPresent(ManyToOne.class)) {
                assign(t, entity, f, reference(f.getType(), cursor.getString(i), loaded));
            } else {
                assign(t, entity, f, value(cursor, i, f.getType()));
            }
        }
        if (key != null) {
            for (Field f : t.oneToMany) {
                assign(t, entity, f, loader(entity, String.valueOf(key), f));
            }
        }
        return entity;
    }

    /** The object of the given class with the given key. */
    private Object reference(Class<?> type, String key, Map<String, Object> loaded) {
        Object known = loaded.get(type.getName() + ":" + key);
        if (known != null) {
            return known;
        }
        return byKey(type, key, loaded);
    }

    private OneToManyLazyLoader<Object, Object> loader(final Object owner, final String ownerKey,
            Field f) {
        @SuppressWarnings("unchecked")
        final Class<Object> many = (Class<Object>) ((ParameterizedType) f.getGenericType())
                .getActualTypeArguments()[1];
        final String manyColumn = f.getAnnotation(OneToMany.class).manyColumn();
        return new OneToManyLazyLoader<Object, Object>() {
            @Override
            public List<Object> getList() {
                Map<String, Object> loaded = new HashMap<String, Object>();
                loaded.put(owner.getClass().getName() + ":" + ownerKey, owner);
                return query(many, "SELECT * FROM " + quote(table(many).name) + " WHERE "
                        + quote(manyColumn) + "=? ORDER BY rowid", new String[] { ownerKey },
                        loaded);
            }
        };
    }

    private static Object value(Cursor cursor, int i, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(i);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(i);
        } else if (type == float.class || type == Float.class) {
            return cursor.getFloat(i);
        } else if (type == double.class || type == Double.class) {
            return cursor.getDouble(i);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(i) != 0;
        }
        return cursor.getString(i);
    }


    // ---- writing ----

    private ContentValues values(TableInfo t, Object entity, boolean withKey) {
        ContentValues values = new ContentValues();
        if (withKey) {
            put(values, column(t.key), get(entity, t.key));
        }
        for (Field f : t.columns) {
            Object value = get(entity, f);
            if (value != null && f.isAnnotationPresent(ManyToOne.class)) {
                value = get(value, table(f.getType()).key);
            }
            put(values, column(f), value);
        }
        return values;
    }

    private static void put(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Integer) {
            values.put(column, (Integer) value);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else if (value instanceof Float) {
            values.put(column, (Float) value);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else {
            values.put(column, value.toString());
        }
    }

    private String keyOf(TableInfo t, Object entity) {
        return String.valueOf(get(entity, t.key));
    }

    // ---- tables ----

    /** What is stored of a model class. */
    private static class TableInfo {
        Class<?> type;
        String name;
        Field key;
        boolean autoKey;
        final List<Field> columns = new ArrayList<Field>();
        final List<Field> oneToMany = new ArrayList<Field>();
        final Map<Field, Method> setters = new HashMap<Field, Method>();
    }

    /** The table of a class, created in the database on first use. */
    private synchronized TableInfo table(Class<?> type) {
        TableInfo t = tables.get(type);
        if (t != null) {
            return t;
        }
        t = new TableInfo();
        t.type = type;
        Table table = type.getAnnotation(Table.class);
        t.name = table != null && table.name().length() > 0
                ? table.name() : type.getName().replace('.', '_');
        Field idField = null;
        for (Field f : type.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()
                    || f.isAnnotationPresent(Transient.class)) {
                continue;
            }
            f.setAccessible(true);
            if (f.isAnnotationPresent(Id.class)) {
                t.key = f;
            } else if (f.isAnnotationPresent(OneToMany.class)) {
                t.oneToMany.add(f);
            } else if (f.isAnnotationPresent(ManyToOne.class) || sqlType(f.getType()) != null) {
                t.columns.add(f);
                // Only an int field named id is taken as the fallback key; the library also
                // accepts a field named _id, whatever its type.
                if (f.getName().equals("id") && f.getType() == int.class) {
                    idField = f;
                }
            }
        }
        if (t.key == null) {
            t.key = idField;
            t.columns.remove(idField);
        }
        if (t.key == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Id field and no int id");
        }
        Class<?> keyType = t.key.getType();
        t.autoKey = keyType == int.class || keyType == Integer.class
                || keyType == long.class || keyType == Long.class;
        for (Field f : t.columns) {
            t.setters.put(f, setter(type, f));
        }
        for (Field f : t.oneToMany) {
            t.setters.put(f, setter(type, f));
        }
        t.setters.put(t.key, setter(type, t.key));
        tables.put(type, t);

        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(t.name)).append(" (").append(quote(column(t.key)))
                .append(t.autoKey ? " INTEGER PRIMARY KEY AUTOINCREMENT"
                        : " " + sqlType(keyType) + " PRIMARY KEY");
        for (Field f : t.columns) {
            Class<?> columnType = f.isAnnotationPresent(ManyToOne.class)
                    ? table(f.getType()).key.getType() : f.getType();
            sql.append(", ").append(quote(column(f))).append(' ').append(sqlType(columnType));
        }
        sql.append(')');
        debug(sql.toString());
        db.execSQL(sql.toString());
        return t;
    }

    private static String column(Field f) {
        ManyToOne manyToOne = f.getAnnotation(ManyToOne.class);
        if (manyToOne != null && manyToOne.column().length() > 0) {
            return manyToOne.column();
        }
        return f.getName();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == int.class || type == Integer.class || type == long.class
                || type == Long.class || type == boolean.class || type == Boolean.class) {
            return "INTEGER";
        } else if (type == float.class || type == Float.class || type == double.class
                || type == Double.class) {
            return "REAL";
        }
        return null;
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    // ---- reflection ----

    /** The public setter of a field: setX for a boolean isX, else setName; null if none. */
    private static Method setter(Class<?> type, Field f) {
        String name = f.getName();
        List<String> names = new ArrayList<String>();
        if ((f.getType() == boolean.class || f.getType() == Boolean.class) && name.length() > 2
                && name.startsWith("is") && Character.isUpperCase(name.charAt(2))) {
            names.add("set" + name.substring(2));
        }
        names.add("set" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
        for (String n : names) {
            try {
                return type.getMethod(n, f.getType());
            } catch (NoSuchMethodException e) {
                // try the next name
            }
        }
        return null;
    }

    private static void assign(TableInfo t, Object entity, Field f, Object value) {
        try {
            Method setter = t.setters.get(f);
            if (setter != null) {
                setter.invoke(entity, value);
            } else {
                f.set(entity, value);
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot set " + f.getName(), e);
        }
    }

    private static Object get(Object entity, Field f) {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("cannot read " + f.getName(), e);
        }
    }

    private static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("cannot create " + type.getName(), e);
        }
    }

    private void debug(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
