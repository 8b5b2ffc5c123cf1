package org.litepal.crud;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.litepal.tablemanager.Connector;
import org.litepal.tablemanager.Tables;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Small replacement of LitePal's DataSupport (org.litepal.crud), written from this project's
 * callers: the base class of the beans kept in the local SQLite database, with the calls the
 * code makes. A bean's table and columns come from its class (see Tables). save() inserts a new
 * row, or updates its row when the object was saved or found before (its row id is kept in the
 * object, and a copy made by clone() keeps it too; one rebuilt from a Parcel does not). Conditions
 * are an SQL where clause with ? placeholders followed by the values, which are bound.
 */
public class DataSupport {

    private long baseObjId;

    /** Inserts or updates this object's row; false when that failed. */
    public synchronized boolean save() {
        try {
            SQLiteDatabase db = Connector.getDatabase();
            Tables.ensure(db, getClass());
            write(db);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Saves each object of the collection, all in one transaction. */
    public static synchronized <T extends DataSupport> void saveAll(Collection<T> collection) {
        if (collection == null || collection.isEmpty()) {
            return;
        }
        SQLiteDatabase db = Connector.getDatabase();
        db.beginTransaction();
        try {
            for (T model : collection) {
                Tables.ensure(db, model.getClass());
                DataSupport row = model;
                synchronized (row) {
                    row.write(db);
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new IllegalStateException("saveAll failed", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the rows of the class's table that match the conditions (all rows without any),
     * and returns how many were deleted.
     */
    public static synchronized int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = Connector.getDatabase();
        Tables.ensure(db, modelClass);
        return db.delete(Tables.name(modelClass), selection(conditions), args(conditions));
    }

    /** Starts a query of the rows that match the conditions. */
    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    static <T> List<T> find(Class<T> modelClass, String[] conditions) {
        SQLiteDatabase db = Connector.getDatabase();
        Tables.ensure(db, modelClass);
        List<T> result = new ArrayList<>();
        try (Cursor c = db.query(Tables.name(modelClass), null, selection(conditions), args(conditions),
                null, null, "\"" + Tables.ID + "\"")) {
            Map<String, Integer> index = new HashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                index.put(c.getColumnName(i).toLowerCase(Locale.ROOT), i);
            }
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            List<Field> fields = Tables.fields(modelClass);
            while (c.moveToNext()) {
                T model = constructor.newInstance();
                for (Field f : fields) {
                    Integer i = index.get(Tables.column(f));
                    if (i != null) {
                        read(c, i, f, model);
                    }
                }
                if (model instanceof DataSupport) {
                    ((DataSupport) model).baseObjId = c.getLong(index.get(Tables.ID));
                }
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + modelClass.getName(), e);
        }
        return result;
    }

    private static String selection(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] args(String[] conditions) {
        if (conditions == null || conditions.length < 2) {
            return null;
        }
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }

    /**
     * Only the simple-type fields listed by Tables are written here. LitePal's own save also
     * stores a model's associations, as foreign-key columns and join tables, and this stub writes
     * none of them.
     */
    private void write(SQLiteDatabase db) throws IllegalAccessException {
        String table = Tables.name(getClass());
        List<Field> fields = Tables.fields(getClass());
        StringBuilder sql = new StringBuilder();
        if (baseObjId > 0) {
            sql.append("UPDATE \"").append(table).append("\" SET ");
            for (int i = 0; i < fields.size(); i++) {
                sql.append(i == 0 ? "\"" : ", \"").append(Tables.column(fields.get(i))).append("\" = ?");
            }
            sql.append(" WHERE \"").append(Tables.ID).append("\" = ?");
        } else {
            sql.append("INSERT INTO \"").append(table).append("\" (");
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < fields.size(); i++) {
                sql.append(i == 0 ? "\"" : ", \"").append(Tables.column(fields.get(i))).append('"');
                marks.append(i == 0 ? "?" : ", ?");
            }
            sql.append(") VALUES (").append(marks).append(')');
        }
        try (SQLiteStatement statement = db.compileStatement(sql.toString())) {
            for (int i = 0; i < fields.size(); i++) {
                bind(statement, i + 1, fields.get(i).get(this));
            }
            if (baseObjId > 0) {
                statement.bindLong(fields.size() + 1, baseObjId);
                statement.executeUpdateDelete();
            } else {
                baseObjId = statement.executeInsert();
            }
        }
    }

    private static void bind(SQLiteStatement statement, int index, Object value) {
        if (value == null) {
            statement.bindNull(index);
        } else if (value instanceof Boolean) {
            statement.bindLong(index, (Boolean) value ? 1 : 0);
        } else if (value instanceof Date) {
            statement.bindLong(index, ((Date) value).getTime());
        } else if (value instanceof Double || value instanceof Float) {
            statement.bindDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            statement.bindLong(index, ((Number) value).longValue());
        } else {
            statement.bindString(index, value.toString());
        }
    }

    private static void read(Cursor c, int i, Field f, Object model) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (c.isNull(i)) {
            if (!t.isPrimitive()) {
                f.set(model, null);
            }
            return;
        }
        if (t == String.class) {
            f.set(model, c.getString(i));
        } else if (t == int.class || t == Integer.class) {
            f.set(model, c.getInt(i));
        } else if (t == long.class || t == Long.class) {
            f.set(model, c.getLong(i));
        } else if (t == short.class || t == Short.class) {
            f.set(model, c.getShort(i));
        } else if (t == byte.class || t == Byte.class) {
            f.set(model, (byte) c.getInt(i));
        } else if (t == double.class || t == Double.class) {
            f.set(model, c.getDouble(i));
        } else if (t == float.class || t == Float.class) {
            f.set(model, c.getFloat(i));
        } else if (t == boolean.class || t == Boolean.class) {
            f.set(model, c.getInt(i) != 0);
        } else if (t == char.class || t == Character.class) {
            String s = c.getString(i);
            if (!s.isEmpty()) {
                f.set(model, s.charAt(0));
            }
        } else if (t == Date.class) {
            f.set(model, new Date(c.getLong(i)));
        }
    }
}
