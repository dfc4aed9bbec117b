// Replacement for ActiveAndroid's From query part, which can't be had here: the library is not
// served by any reachable registry. Own code: it completes a Select or Delete with the caller's
// WHERE clause (SQL as given, "?" values bound as parameters), ORDER BY and OFFSET, and runs it.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

public final class From {

    private final TableInfo mTable;
    private final boolean mIsDelete;
    private String mWhere;
    private Object[] mArgs = new Object[0];
    private String mOrderBy;
    private int mOffset;

    From(Class<? extends Model> aTable, boolean aIsDelete) {
        mTable = TableInfo.of(aTable);
        mIsDelete = aIsDelete;
    }

    /** aClause is SQL; each "?" in it takes the next of aArgs (a boolean binds as 1 or 0). */
    public From where(String aClause, Object... aArgs) {
        mWhere = aClause;
        mArgs = aArgs;
        return this;
    }

    public From orderBy(String aOrderBy) {
        mOrderBy = aOrderBy;
        return this;
    }

    public From offset(int aOffset) {
        mOffset = aOffset;
        return this;
    }

    /** A Select returns the matching rows (an empty list for none); a Delete deletes them and returns null. */
    public <T extends Model> List<T> execute() {
        if (mIsDelete) {
            String lSql = "DELETE FROM " + TableInfo.quote(mTable.getName());
            if (mWhere != null) {
                lSql += " WHERE " + mWhere;
            }
            TableInfo.execute(lSql, mArgs);
            return null;
        }
        return mTable.query(selectSql(mOffset == 0 ? null : "-1"), mArgs);
    }

    /** A Select returns the first matching row or null; a Delete deletes that row and returns null. */
    public <T extends Model> T executeSingle() {
        List<T> lItems = mTable.query(selectSql("1"), mArgs);
        T lItem = lItems.isEmpty() ? null : lItems.get(0);
        if (mIsDelete) {
            if (lItem != null) {
                lItem.delete();
            }
            return null;
        }
        return lItem;
    }

    /** aLimit null means no LIMIT; SQLite needs one ("-1" is none) before an OFFSET. */
    private String selectSql(String aLimit) {
        StringBuilder lSql = new StringBuilder("SELECT * FROM ").append(TableInfo.quote(mTable.getName()));
        if (mWhere != null) {
            lSql.append(" WHERE ").append(mWhere);
        }
        if (mOrderBy != null) {
            lSql.append(" ORDER BY ").append(mOrderBy);
        }
        if (aLimit != null) {
            lSql.append(" LIMIT ").append(aLimit);
            if (mOffset != 0) {
                lSql.append(" OFFSET ").append(mOffset);
            }
        }
        return lSql.toString();
    }
}
