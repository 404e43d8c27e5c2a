/*
 * SQLite helper for sfnp.db, whose schema is a single table Группы with an autoincrement _id key
 * and a title text column.
 */
package com.norvetro.sfnp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "sfnp.db";

	/**
	 * Raising this makes onUpgrade run on existing installs, which drops Группы with all its rows.
	 */
	private static final int DATABASE_VERSION = 1;

	public Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer sbDBTables = new StringBuffer();
		
		sbDBTables.append("CREATE TABLE ").append("Группы")
				.append(" (").append("_id")
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT,").append("title")
				.append(" TEXT").append(")");
		
		db.execSQL(sbDBTables.toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		StringBuffer command = new StringBuffer();
		command.append("DROP TABLE IF EXISTS ");
		command.append("Группы");
		db.execSQL(command.toString());

		// Recreates the dropped table empty through the same schema used for a new install.
		onCreate(db);
	}
}
