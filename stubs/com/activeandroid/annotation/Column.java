// Replacement for ActiveAndroid's @Column annotation, which can't be had here: the library is not
// served by any reachable registry. Own code: it maps a Model field to a column of its table,
// optionally UNIQUE with an SQLite conflict clause.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /** SQLite's conflict resolutions for the UNIQUE constraint ("ON CONFLICT ..."). */
    enum ConflictAction {
        ABORT, REPLACE
    }

    String name();

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;
}
