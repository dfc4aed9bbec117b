// Replacement for ActiveAndroid's Model, which can't be had here: the library is not served by any
// reachable registry. Own code, written from the app's calls: a subclass annotated with @Table and
// @Column is one row of its SQLite table (see TableInfo), identified by the "Id" primary key.
package com.activeandroid;

public abstract class Model {

    /** The row's Id, null until the object is saved or when it was not loaded from the table. */
    Long mId;

    /** Inserts the object, or updates its row when it has one. */
    public void save() {
        TableInfo.of(getClass()).save(this);
    }

    /** Deletes the object's row. An object never saved has none, and nothing happens. */
    public void delete() {
        TableInfo.of(getClass()).delete(this);
    }
}
