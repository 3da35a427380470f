/*
 * Wraps one SQLite file with two message tables, a chat table split by conversation cid and an
 * order table, and maps their rows to and from ChatMessageBean. open must run before any other
 * call because it creates the helper and both database handles; close releases them. Chat rows are
 * filtered by cid. Reads, counts and deletes on the order table ignore cid and act on the whole
 * table. The write methods catch SQLiteException and return normally, so the caller never learns
 * that a write failed.
 */
package com.belletor.pttlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

public class MessageDatabase{
	
	// 表中各列的序号
	static public int  COL_TIME = 1;
	/**
	 * These positions assume a query with null columns, which returns every column in table order
	 * with _id at 0. COL_TEXT to COL_WHOGET_NICKNAME match the order table, and COL_VOICE is 7 in
	 * both tables. Adding or reordering columns in MessageDbHelper shifts them.
	 */
	static public int  COL_CID  = 2; 
	static public int  COL_UID  = 3; 
	static public int  COL_NICK = 4;  
	static public int  COL_TEXT = 6;
	
	static public int  COL_VOICE = 7;
	static public int  COL_WHOGET = 8;
	static public int  COL_WHOGET_NICKNAME = 9;
		
	private final String dbName="ptttrue.db";
	private final String chatTable="CHAT_MESSAGE_BEAN";
	private final String orderTable="ORDER_MESSAGE_BEAN";
	
	private SQLiteDatabase writableDb;
	private SQLiteDatabase readableDb;
	private MessageDbHelper dbHelper;
	
	/**
	 * Raising this makes MessageDbHelper.onUpgrade drop and recreate both tables, which deletes
	 * every stored message.
	 */
	public final int dbVersion=4;


	/**
	 * Counts rows by fetching a full cursor: the whole order table, or only the chat rows for cid.
	 */
	private int getRowCount(String tableName,int cid){
		Cursor cursor=null;
		if(tableName.equals(orderTable)){
			cursor=readableDb.query(tableName, null,null, null, null, null, null, null);
		}else if(tableName.equals(chatTable)){
			String selection="cid = ?";
			 String[] selectionArgs={String.valueOf(cid)};
			 cursor=readableDb.query(tableName, null,selection, selectionArgs, null, null, null, null);
		}
		
		int count=cursor.getCount();
		cursor.close();
		return count;
	}
	/**
	 * Pages backwards from the end of the matching rows, where first is the number of rows skipped
	 * from the end and msgCount is the page size. For total=50, first=10, msgCount=20: pos_end is
	 * 40 and pos_begin is 20, giving LIMIT 20,20. With total=15 the page shrinks to LIMIT 0,5.
	 * Returns null, not an empty list, once first reaches total.
	 */
	public List<ChatMessageBean> getMessages(String tableName,int cid,int first,int msgCount){
		int total=getRowCount(tableName,cid);
		if(first>=total)
			return null;
		
		int pos_end=total-first;
		if(pos_end<msgCount)
			msgCount=pos_end;
		Cursor cursor = null;
		 
		int pos_begin=pos_end-msgCount;
		
		if(tableName.equals(orderTable)){
			String limit=pos_begin+","+msgCount;
			 cursor=readableDb.query(tableName,null,null,null,null,null,null,limit);
		} else if(tableName.equals(chatTable)){
			 String[] selectionArgs={String.valueOf(cid)};
			 String limit=pos_begin+","+msgCount;
			 String selection="cid=?";
			 cursor=readableDb.query(tableName,null,selection,selectionArgs,null,null,null,limit);
		 }
		 
		 List<ChatMessageBean> list=new ArrayList<ChatMessageBean>();
		 
		 // Every bean gets cid, uid, nick and time. Order rows also get text, whoget, voice and
		 // the whoget nickname; chat rows also get only voice.
		 while(cursor.moveToNext()){
	    	ChatMessageBean b=new ChatMessageBean();
	     	b.setCid(cursor.getInt(COL_CID));
	     	b.setUid(cursor.getInt(COL_UID));
	     	b.setNick(cursor.getString(COL_NICK));
	     	b.setTime(cursor.getLong(COL_TIME));
	     	if(tableName.equals(orderTable)){
	     		b.setText(cursor.getString(COL_TEXT));
	     		b.setWhoGet(cursor.getInt(COL_WHOGET));
	     		
	     		b.setVoice(cursor.getBlob(COL_VOICE));
	     		b.setWhoGetNickName(cursor.getString(COL_WHOGET_NICKNAME));
	     	} else if(tableName.equals(chatTable)){
	     		b.setVoice(cursor.getBlob(COL_VOICE));
	     	}
	     	list.add(b);
	    }
		 cursor.close();
	    return list;
	}
	/**
	 * Requires a prior open, since all three fields are set only there.
	 */
	public void close() {
		writableDb.close();
		readableDb.close();
		dbHelper.close();
	}

	public void updateVoice(int uid,int cid,byte[] voice){
		if(writableDb!=null&&writableDb.isOpen()){
			try{
				// Picks the newest order row for this cid and uid that has no voice yet and whose
				// time is below now plus 60000 ms.
				String sql="SELECT  * FROM ORDER_MESSAGE_BEAN WHERE  cid="+cid+" AND uid ="+uid
						+" AND time < "+String.valueOf(System.currentTimeMillis()+1000*60)+" AND voice IS NULL  ORDER BY time DESC LIMIT 0,1 ";
				Cursor cursor=writableDb.rawQuery(sql, null);  
				if(cursor != null && cursor.getCount()>0){
					cursor.moveToFirst();
					// Column 0 is _id, so the update below changes only that one row.
					int id=cursor.getInt(0);
					ContentValues values = new ContentValues();
				    values.put("voice", voice);
					writableDb.update("ORDER_MESSAGE_BEAN", values, "_id=?", new String[]{String.valueOf(id)});
				}
				if(cursor != null)
					cursor.close();
			}catch(SQLiteException e){
			
			}
		}
	}
	
	public void updateWhoGet(int whoget,String whogetnickname,int cid,String text){
		if(writableDb!=null&&writableDb.isOpen()){
			try{
				// Sets whoget on the newest order row in cid with matching text and a null whoget.
				// The nickname and text are bound as parameters, while whoget and cid are joined
				// in as ints. If nothing matches, the subquery yields NULL and no row changes.
				String sql="UPDATE ORDER_MESSAGE_BEAN "
						+" SET whoget="+whoget+", whogetnickname=?"
						+" WHERE _id=( SELECT  _id FROM "
						+" ORDER_MESSAGE_BEAN WHERE  cid="+cid
						+" AND text=? AND whoget IS NULL  "
						+" ORDER BY time DESC LIMIT 0,1 )";
				writableDb.execSQL(sql, new Object[]{whogetnickname, text});
			}catch(SQLiteException e){
			
			}
		}
	}
	
	
	public void deleteBefore(long time){
		if(writableDb!=null&&writableDb.isOpen()){
			try{
				// Prunes rows with time below the cutoff from both tables, for every cid.
				writableDb.delete("ORDER_MESSAGE_BEAN", "time<?", new String[]{String.valueOf(time)});
				writableDb.delete("CHAT_MESSAGE_BEAN", "time<?", new String[]{String.valueOf(time)});
			}catch(SQLiteException e){
				
			}
		}
		
	}
	
	public void open(Context context) {
		dbHelper = new MessageDbHelper(context, dbName, dbVersion);
		// On first use getWritableDatabase creates the file or runs MessageDbHelper's upgrade, so
		// schema changes take effect here.
		writableDb = dbHelper.getWritableDatabase();
		readableDb = dbHelper.getReadableDatabase();
	}
	
	public void clearTable(String tableName){
		if(writableDb!=null&&writableDb.isOpen()){
			try{
				writableDb.delete(tableName, null, null);	
			}catch(SQLiteException e){
				
			}
		}
	}
	
	public void deleteMessages(String tableName,int cid){	
		if(writableDb!=null&&writableDb.isOpen()){
			try{
				// For the order table cid is ignored and every row is deleted. For the chat table
				// only that conversation's rows are deleted.
				if(tableName.equals(orderTable)){
					writableDb.delete(tableName, null, null);
				}else if(tableName.equals(chatTable)){
					writableDb.delete(tableName, "cid=?", new String[]{String.valueOf(cid)});
				}
			}catch(SQLiteException e){
				
			}
		}
	}
	
	//插入新的聊天记录
	public boolean insertMessage(String tableName,ChatMessageBean b) {
		// Returns false only for a null bean; every other call returns true, even when the handle
		// is closed or the insert throws.
		if(b == null)
			return false;
		
		ContentValues values=new ContentValues();
		values.put("cid", b.getCid());
		values.put("uid", b.getUid());
		values.put("nick", b.getNick());
		values.put("time", b.getTime());
	  
		// Order rows get a fixed type of NUM plus text, whoget and nickname. Chat rows get only
		// voice, so this method never writes text, avatar or the path columns.
		if(tableName.equals(orderTable)){
			values.put("type", "NUM");
			values.put("text", b.getText());
			values.put("whoget", b.getWhoGet());
			values.put("whogetnickname", b.getWhoGetNickName());
		}else if(tableName.equals(chatTable)){
			values.put("voice",  b.getVoice());
		}
		try{
			if(writableDb.isOpen()){
				writableDb.insert(tableName, null, values);
			}
		} catch(SQLiteException e){
			
		}
		return true;
	}
	
	/**
	 * Counts every row of the named table, with no cid filter.
	 */
	public int countRows(String tableName){
		Cursor cursor = readableDb.query(tableName, null, null, null, null, null, null, null);
		int count = 0;
		 count=cursor.getCount();
		 cursor.close();
		 return count;
	}

}
