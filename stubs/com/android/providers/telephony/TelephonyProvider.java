/*
 * Stand-in for the phone's telephony provider (a host part): the APN table carriers on
 * content://telephony/carriers, and the preferred APN on content://telephony/carriers/preferapn
 * (an update with apn_id chooses it, a query returns its row). A run registers it under the
 * authority "telephony".
 */
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class TelephonyProvider extends ContentProvider {
    private static final String CARRIERS = "carriers";
    private SQLiteOpenHelper helper;
    private SharedPreferences preferred;

    @Override
    public boolean onCreate() {
        preferred = getContext().getSharedPreferences("preferred-apn", 0);
        helper = new SQLiteOpenHelper(getContext(), "telephony.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + CARRIERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " apn TEXT, type TEXT, numeric TEXT, mcc TEXT, mnc TEXT, proxy TEXT, port TEXT,"
                        + " mmsproxy TEXT, mmsport TEXT, user TEXT, server TEXT, password TEXT, mmsc TEXT,"
                        + " ppp_digit TEXT, current INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static boolean isPreferApn(Uri uri) {
        return "preferapn".equals(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (isPreferApn(uri)) {
            selection = "_id=" + preferred.getLong("apn_id", -1);
            selectionArgs = null;
        }
        return helper.getReadableDatabase().query(CARRIERS, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(CARRIERS, null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (isPreferApn(uri)) {
            preferred.edit().putLong("apn_id", values.getAsLong("apn_id")).commit();
            return 1;
        }
        return helper.getWritableDatabase().update(CARRIERS, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(CARRIERS, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets the directory type here, including a single-row or preferapn URI, for
        // which the platform provider gives the item type.
        return "vnd.android.cursor.dir/telephony-carrier";
    }
}
