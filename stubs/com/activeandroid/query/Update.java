// Replacement for ActiveAndroid's Update query builder, which can't be had here: the library is not
// served by any reachable registry. Own code: new Update(Model class).set(clause).execute() runs
// "UPDATE <table> SET <clause>" on every row; the clause is the caller's SQL as given.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

public final class Update {

    private final TableInfo mTable;
    private String mSet;

    public Update(Class<? extends Model> aTable) {
        mTable = TableInfo.of(aTable);
    }

    public Update set(String aSet) {
        mSet = aSet;
        return this;
    }

    public void execute() {
        TableInfo.execute("UPDATE " + TableInfo.quote(mTable.getName()) + " SET " + mSet, new Object[0]);
    }
}
