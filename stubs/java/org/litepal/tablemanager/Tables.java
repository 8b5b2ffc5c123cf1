package org.litepal.tablemanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Part of the small LitePal replacement (see Connector): maps a model class to its table. The
 * table is the class's simple name and its columns are the class's own fields of simple types
 * (text, numbers, booleans, dates), lower-cased, beside an "id" primary key. Fields of other
 * types (lists, beans) are not stored. A table is created when missing, and columns that a
 * changed class added are added to it.
 */
public final class Tables {

    public static final String ID = "id";

    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();
    private static final Map<SQLiteDatabase, Set<Class<?>>> ENSURED = new WeakHashMap<>();

    private Tables() {
    }

    public static String name(Class<?> model) {
        return model.getSimpleName().toLowerCase(Locale.ROOT);
    }

    public static String column(Field field) {
        return field.getName().toLowerCase(Locale.ROOT);
    }

    /** The stored fields of a model class, its superclasses' first; the base class itself has none. */
    public static synchronized List<Field> fields(Class<?> model) {
        List<Field> fields = FIELDS.get(model);
        if (fields == null) {
            fields = new ArrayList<>();
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = model; c != null && c != Object.class
                    && !c.getName().equals("org.litepal.crud.DataSupport"); c = c.getSuperclass()) {
                chain.add(0, c);
            }
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                            || sqlType(f.getType()) == null || column(f).equals(ID)) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            fields = Collections.unmodifiableList(fields);
            FIELDS.put(model, fields);
        }
        return fields;
    }

    /** The SQLite type of a field type, or null when the type is not stored. */
    static String sqlType(Class<?> t) {
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        return null;
    }

    public static synchronized void ensure(SQLiteDatabase db, Class<?> model) {
        Set<Class<?>> ensured = ENSURED.get(db);
        if (ensured == null) {
            ensured = new HashSet<>();
            ENSURED.put(db, ensured);
        }
        if (ensured.contains(model)) {
            return;
        }
        String table = name(model);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table)
                .append("\" (\"").append(ID).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields(model)) {
            sql.append(", \"").append(column(f)).append("\" ").append(sqlType(f.getType()));
        }
        db.execSQL(sql.append(')').toString());
        Set<String> present = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null)) {
            int nameIndex = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                present.add(c.getString(nameIndex).toLowerCase(Locale.ROOT));
            }
        }
        for (Field f : fields(model)) {
            if (!present.contains(column(f))) {
                db.execSQL("ALTER TABLE \"" + table + "\" ADD COLUMN \"" + column(f) + "\" "
                        + sqlType(f.getType()));
            }
        }
        ensured.add(model);
    }
}
