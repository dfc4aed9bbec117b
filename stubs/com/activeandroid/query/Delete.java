// Replacement for ActiveAndroid's Delete query builder, which can't be had here: the library is not
// served by any reachable registry. Own code: new Delete().from(Model class) starts a
// "DELETE FROM <table>" statement that From completes and runs.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> aTable) {
        return new From(aTable, true);
    }
}
