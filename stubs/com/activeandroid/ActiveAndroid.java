// Replacement for ActiveAndroid's ActiveAndroid entry class, which can't be had here: the library
// is not served by any reachable registry. Own code, written from the app's calls: it opens one
// SQLite database (android.database.sqlite) and runs the app's transactions on it. Tables are
// created lazily by TableInfo when a model class is first used, so no model list is needed.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

public final class ActiveAndroid {

    /** Manifest meta-data that names the database file. */
    private static final String META_DB_NAME = "AA_DB_NAME";
    /** The file the app itself copies out in solmeraGenericUtils.copyDBToSDCard. */
    private static final String DEFAULT_DB_NAME = "picpaldatabase.db";

    private static SQLiteOpenHelper sHelper;
    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    /**
     * Opens the database named by the AA_DB_NAME meta-data (else picpaldatabase.db). A database
     * that is already open is closed first, so a second call reopens for the given context.
     */
    public static synchronized void initialize(Context aContext) {
        dispose();
        sHelper = new SQLiteOpenHelper(aContext, databaseName(aContext), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on first use of each model class.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        sDatabase = sHelper.getWritableDatabase();
    }

    /** Closes the database. Model calls fail until initialize runs again. */
    public static synchronized void dispose() {
        if (sHelper != null) {
            sHelper.close();
        }
        sHelper = null;
        sDatabase = null;
    }

    public static void beginTransaction() {
        database().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database().setTransactionSuccessful();
    }

    public static void endTransaction() {
        database().endTransaction();
    }

    static synchronized SQLiteDatabase database() {
        if (sDatabase == null) {
            throw new IllegalStateException("ActiveAndroid.initialize has not been called");
        }
        return sDatabase;
    }

    private static String databaseName(Context aContext) {
        try {
            ApplicationInfo lInfo = aContext.getPackageManager().getApplicationInfo(
                    aContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle lMetaData = lInfo.metaData;
            if (lMetaData != null && lMetaData.getString(META_DB_NAME) != null) {
                return lMetaData.getString(META_DB_NAME);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // No package info: the fixed name below is used.
        }
        return DEFAULT_DB_NAME;
    }
}
