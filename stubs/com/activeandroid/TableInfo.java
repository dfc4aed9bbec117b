// Part of the replacement for ActiveAndroid, which can't be had here: the library is not served by
// any reachable registry. Own code: the table behind one Model subclass, read by reflection from its
// @Table and @Column annotations. The table is created ("CREATE TABLE IF NOT EXISTS") the first time
// the class is used on the open database. Rows are read and written with bound parameters.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TableInfo {

    /** Primary key column of every table. */
    static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> sTables = new HashMap<Class<?>, TableInfo>();
    /** Tables already created in sCreatedIn, the database they were checked against. */
    private static final Set<String> sCreated = new HashSet<String>();
    private static SQLiteDatabase sCreatedIn;

    private final String mName;
    private final Constructor<? extends Model> mConstructor;
    private final List<Field> mFields = new ArrayList<Field>();
    private final String mCreateSql;

    /**
     * The table of aType, created in the open database if it is not there yet. The SQL runs
     * outside the lock, so a thread waiting on another thread's transaction holds no lock here.
     */
    public static TableInfo of(Class<? extends Model> aType) {
        SQLiteDatabase lDatabase = ActiveAndroid.database();
        TableInfo lTable;
        boolean lMustCreate;
        synchronized (sTables) {
            lTable = sTables.get(aType);
            if (lTable == null) {
                lTable = new TableInfo(aType);
                sTables.put(aType, lTable);
            }
            if (sCreatedIn != lDatabase) {
                sCreated.clear();
                sCreatedIn = lDatabase;
            }
            lMustCreate = !sCreated.contains(lTable.mName);
        }
        if (lMustCreate) {
            lDatabase.execSQL(lTable.mCreateSql);
            synchronized (sTables) {
                if (sCreatedIn == lDatabase) {
                    sCreated.add(lTable.mName);
                }
            }
        }
        return lTable;
    }

    private TableInfo(Class<? extends Model> aType) {
        Table lTable = aType.getAnnotation(Table.class);
        if (lTable == null) {
            throw new IllegalArgumentException(aType.getName() + " has no @Table annotation");
        }
        mName = lTable.name();
        try {
            mConstructor = aType.getDeclaredConstructor();
            mConstructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(aType.getName() + " has no constructor without arguments", e);
        }

        StringBuilder lSql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(mName))
                .append(" (").append(quote(ID)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Class<?> lClass = aType; lClass != Model.class; lClass = lClass.getSuperclass()) {
            for (Field lField : lClass.getDeclaredFields()) {
                Column lColumn = lField.getAnnotation(Column.class);
                if (lColumn == null) {
                    continue;
                }
                lField.setAccessible(true);
                mFields.add(lField);
                lSql.append(", ").append(quote(lColumn.name())).append(' ').append(sqlType(lField));
                if (lColumn.unique()) {
                    lSql.append(" UNIQUE ON CONFLICT ").append(lColumn.onUniqueConflict().name());
                }
            }
        }
        mCreateSql = lSql.append(')').toString();
    }

    public String getName() {
        return mName;
    }

    /** Runs a SELECT on this table and loads each row as a model object. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> query(String aSql, final Object[] aArgs) {
        Cursor lCursor = ActiveAndroid.database().rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable,
                                    SQLiteQuery query) {
                bind(query, aArgs);
                return new SQLiteCursor(masterQuery, editTable, query);
            }
        }, aSql, null, null);
        List<T> lItems = new ArrayList<T>();
        try {
            while (lCursor.moveToNext()) {
                lItems.add((T) load(lCursor));
            }
        } finally {
            lCursor.close();
        }
        return lItems;
    }

    /** Runs a statement that returns no rows (DELETE, UPDATE). */
    public static void execute(String aSql, Object[] aArgs) {
        SQLiteStatement lStatement = ActiveAndroid.database().compileStatement(aSql);
        try {
            bind(lStatement, aArgs);
            lStatement.execute();
        } finally {
            lStatement.close();
        }
    }

    /**
     * A new object is inserted, which lets a UNIQUE ... ON CONFLICT REPLACE column replace the
     * older row. A loaded or saved object updates its row by Id, or is inserted again under that
     * Id when the row is gone.
     */
    void save(Model aItem) {
        SQLiteDatabase lDatabase = ActiveAndroid.database();
        ContentValues lValues = new ContentValues();
        try {
            for (Field lField : mFields) {
                put(lValues, lField.getAnnotation(Column.class).name(), lField.get(aItem));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (aItem.mId != null) {
            if (lDatabase.update(mName, lValues, ID + " = ?", new String[]{String.valueOf(aItem.mId)}) > 0) {
                return;
            }
            lValues.put(ID, aItem.mId);
        }
        long lId = lDatabase.insert(mName, null, lValues);
        if (lId != -1) {
            aItem.mId = lId;
        }
    }

    void delete(Model aItem) {
        if (aItem.mId != null) {
            ActiveAndroid.database().delete(mName, ID + " = ?", new String[]{String.valueOf(aItem.mId)});
        }
    }

    private Model load(Cursor aCursor) {
        Model lItem;
        try {
            lItem = mConstructor.newInstance();
            lItem.mId = aCursor.getLong(aCursor.getColumnIndexOrThrow(ID));
            for (Field lField : mFields) {
                int lIndex = aCursor.getColumnIndex(lField.getAnnotation(Column.class).name());
                if (lIndex < 0) {
                    continue;
                }
                Class<?> lType = lField.getType();
                if (aCursor.isNull(lIndex)) {
                    // A primitive keeps its initial value.
                    if (!lType.isPrimitive()) {
                        lField.set(lItem, null);
                    }
                } else if (lType == String.class) {
                    lField.set(lItem, aCursor.getString(lIndex));
                } else if (lType == boolean.class || lType == Boolean.class) {
                    lField.set(lItem, aCursor.getLong(lIndex) != 0);
                } else if (lType == int.class || lType == Integer.class) {
                    lField.set(lItem, aCursor.getInt(lIndex));
                } else if (lType == long.class || lType == Long.class) {
                    lField.set(lItem, aCursor.getLong(lIndex));
                } else if (lType == byte.class || lType == Byte.class) {
                    lField.set(lItem, (byte) aCursor.getInt(lIndex));
                } else if (lType == double.class || lType == Double.class) {
                    lField.set(lItem, aCursor.getDouble(lIndex));
                } else if (lType == float.class || lType == Float.class) {
                    lField.set(lItem, aCursor.getFloat(lIndex));
                } else {
                    lField.set(lItem, aCursor.getBlob(lIndex));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load a row of " + mName, e);
        }
        return lItem;
    }

    private static void put(ContentValues aValues, String aColumn, Object aValue) {
        if (aValue == null) {
            aValues.putNull(aColumn);
        } else if (aValue instanceof String) {
            aValues.put(aColumn, (String) aValue);
        } else if (aValue instanceof Boolean) {
            aValues.put(aColumn, ((Boolean) aValue) ? 1 : 0);
        } else if (aValue instanceof Double || aValue instanceof Float) {
            aValues.put(aColumn, ((Number) aValue).doubleValue());
        } else if (aValue instanceof Number) {
            aValues.put(aColumn, ((Number) aValue).longValue());
        } else {
            aValues.put(aColumn, (byte[]) aValue);
        }
    }

    /** Binds each argument with its own type: booleans as 1 or 0, null as NULL. */
    private static void bind(SQLiteProgram aProgram, Object[] aArgs) {
        for (int i = 0; i < aArgs.length; i++) {
            Object lArg = aArgs[i];
            int lIndex = i + 1;
            if (lArg == null) {
                aProgram.bindNull(lIndex);
            } else if (lArg instanceof Boolean) {
                aProgram.bindLong(lIndex, ((Boolean) lArg) ? 1 : 0);
            } else if (lArg instanceof Double || lArg instanceof Float) {
                aProgram.bindDouble(lIndex, ((Number) lArg).doubleValue());
            } else if (lArg instanceof Number) {
                aProgram.bindLong(lIndex, ((Number) lArg).longValue());
            } else if (lArg instanceof byte[]) {
                aProgram.bindBlob(lIndex, (byte[]) lArg);
            } else {
                aProgram.bindString(lIndex, lArg.toString());
            }
        }
    }

    private static String sqlType(Field aField) {
        Class<?> lType = aField.getType();
        if (lType == String.class) {
            return "TEXT";
        }
        if (lType == boolean.class || lType == Boolean.class || lType == int.class || lType == Integer.class
                || lType == long.class || lType == Long.class || lType == byte.class || lType == Byte.class) {
            return "INTEGER";
        }
        if (lType == double.class || lType == Double.class || lType == float.class || lType == Float.class) {
            return "REAL";
        }
        if (lType == byte[].class) {
            return "BLOB";
        }
        throw new IllegalArgumentException("Unsupported column type " + lType.getName() + " of " + aField);
    }

    /** Quotes a table or column name for SQL. */
    public static String quote(String aName) {
        return '"' + aName + '"';
    }
}
