// Replacement for ActiveAndroid's Select query builder, which can't be had here: the library is not
// served by any reachable registry. Own code: new Select()[.all()].from(Model class) starts a
// "SELECT * FROM <table>" query that From completes and runs.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {

    /** Every query selects all columns, so this returns the same Select. */
    public Select all() {
        return this;
    }

    public From from(Class<? extends Model> aTable) {
        return new From(aTable, false);
    }
}
