/*
 * Creates and versions the schema used by MessageDatabase. It builds two tables whose column order
 * the cursor index constants there rely on. Any version change drops both tables and rebuilds them
 * empty. Writable connections turn on foreign key checks each time they open.
 */
package com.belletor.pttlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDbHelper extends SQLiteOpenHelper{


	public MessageDbHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE ");
		builder.append("IF NOT EXISTS ");
		// avatar sits at index 5, so text and voice land at 6 and 7, the same positions they hold
		// in the order table.
		builder.append("\"CHAT_MESSAGE_BEAN\" (\"_id\" INTEGER PRIMARY KEY ,\"time\" INTEGER,\"cid\" INTEGER,\"uid\" INTEGER,\"nick\" TEXT,\"avatar\" BLOB,\"text\" TEXT,\"voice\" BLOB,\"imagepath\" TEXT,\"videopath\" TEXT,\"read\" INTEGER,\"contentid\" INTEGER,\"recvpercent\" INTEGER);");
		db.execSQL(builder.toString());
		
		builder = new StringBuilder();
		builder.append("CREATE TABLE ");
		builder.append("IF NOT EXISTS ");
		builder.append("\"ORDER_MESSAGE_BEAN\" (\"_id\" INTEGER PRIMARY KEY ,\"time\" INTEGER,\"cid\" INTEGER,\"uid\" INTEGER,\"nick\" TEXT,\"type\" TEXT,\"text\" TEXT,\"voice\"BLOB,\"whoget\"INTEGER,\"whogetnickname\"TEXT );");
		db.execSQL(builder.toString());
	}
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			db.execSQL("PRAGMA foreign_keys = 1;");
	    }
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists CHAT_MESSAGE_BEAN");
		db.execSQL("drop table if exists ORDER_MESSAGE_BEAN");
		onCreate(db);
	}
}
