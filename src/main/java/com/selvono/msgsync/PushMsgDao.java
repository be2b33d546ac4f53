/*
 * Records received push messages in a SQLite table keyed by message id and user, so callers can
 * check for a message before handling it, store it, and remove rows for one user or for all users.
 */
package com.selvono.msgsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 已接收消息表，按消息ID和用户记录，避免同一消息重复处理
 */
public class PushMsgDao {
	private static final String TABLE = "push_msg";
	private final SQLiteOpenHelper helper;

	public PushMsgDao(Context ct) {
		// The helper opens msgsync.db at schema version 1 on first database access, and onCreate
		// builds the table then.
		helper = new SQLiteOpenHelper(ct, "msgsync.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (msgId TEXT, user TEXT, sender TEXT, sendTime TEXT,"
						+ " version TEXT, type TEXT, content TEXT, PRIMARY KEY (msgId, user))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public boolean exist(String id, String user) {
		Cursor c = helper.getReadableDatabase().query(TABLE, new String[] { "msgId" }, "msgId=? AND user=?",
				new String[] { id, user }, null, null, null);
		try {
			// True when at least one row matches; the composite primary key allows at most one.
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	public void save(String id, String user, String sender, String time, String version, String type, String content) {
		ContentValues v = new ContentValues();
		v.put("msgId", id);
		v.put("user", user);
		v.put("sender", sender);
		v.put("sendTime", time);
		v.put("version", version);
		v.put("type", type);
		v.put("content", content);
		// Replace on conflict: saving the same msgId and user twice overwrites the earlier row
		// instead of failing.
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void clearByUser(String user) {
		// Removes only that user's rows, leaving other users' records in place.
		helper.getWritableDatabase().delete(TABLE, "user=?", new String[] { user });
	}

	public void clear() {
		helper.getWritableDatabase().delete(TABLE, null, null);
	}
}
