/*
 * Opens the local SQLite database "core.db" at schema version 3, with tables for groups, friends,
 * a notification blacklist and post bookmarks. onCreate builds all four tables on a fresh install.
 * onUpgrade adds only the tables that later versions introduced.
 */
package com.solviza.android.Extras;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper 
{
	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) 
	{
		super(context, name, factory, version);
	}
	
	public DbHelper(Context context)
	{
		// Raising this version needs a matching oldVersion block in onUpgrade, or upgraded
		// installs would lack the new table.
		super(context, "core.db", null, 3);
		
	} 

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		String sql = "create table if not exists groups (groupId INTEGER PRIMARY KEY ASC, name TEXT);";
		db.execSQL(sql);
		
		sql = "create table if not exists friends (friendId INTEGER PRIMARY KEY ASC, displayName TEXT, phone TEXT, groupId INTEGER, contactId INTEGER);";
		db.execSQL(sql);
		
		sql = "create table if not exists notifications_blacklist (NotificationId INTEGER PRIMARY KEY, ExpirationDate INTEGER);";
		db.execSQL(sql);
		
		sql = "create table if not exists post_bookmark (PostId INTEGER PRIMARY KEY, ExpirationDate INTEGER);";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// The steps are cumulative: upgrading from version 1 runs both blocks, and from 2 only the
		// second. "if not exists" makes a block do nothing when its table is already there.
		if (oldVersion < 2)
		{
			String sql = "create table if not exists notifications_blacklist (NotificationId INTEGER PRIMARY KEY, ExpirationDate INTEGER);";
			db.execSQL(sql);
		}
		if (oldVersion < 3)
		{
			String sql = "create table if not exists post_bookmark (PostId INTEGER PRIMARY KEY, ExpirationDate INTEGER);";
			db.execSQL(sql);
		}
	}
	
	
}
