/*
 * Wraps one process-wide SQLite connection held in a static field: init opens it, close releases
 * it, exec runs statements, and the resultArrayList overloads turn a SELECT into rows, each a map
 * from column name to string value. The query methods return null or do nothing while no
 * connection is open. Keys come from parsing the SQL's select list, so each parsed name must sit
 * in the same position as its cursor column.
 */
package com.tellelix.ipin.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHelper
{

	private static SQLiteDatabase sqliteDatabase = null;

//-----init
	// 初始化
	public  static void init(String file_path)
	{
		// While a connection is open, later calls are ignored, even ones with a different path.
		if( sqliteDatabase == null )
			sqliteDatabase = SQLiteDatabase.openOrCreateDatabase( file_path, null);
	}
	
//-----close
	public  static void close()
	{
		if( sqliteDatabase  != null )
			sqliteDatabase.close();
		// Cleared so that the next init opens the database again.
		sqliteDatabase = null;
	}

//-----exec
	public  static void exec(String sql)
	{
		if( sqliteDatabase  != null )
			sqliteDatabase.execSQL(sql);
		// The statement is logged even when no database is open and nothing ran.
		Log.d("debug", sql);
	}

//--------------------------------
// each hashmap is a row, keyed by column name
//--------------------------------
///-----resultArrayList 1
	public  static ArrayList<HashMap<String, Object>> resultArrayList(String sql)
	{
		if( sqliteDatabase  != null )
		{
			return resultArrayList(sql , null , null);
		}
		else
		return null;
	}


//-----resultArrayList 2
	public  static ArrayList<HashMap<String,Object>> resultArrayList(String sql , HashMap<String,Object> begin_hashmap)
	{
		if( sqliteDatabase  != null )
		{
			return resultArrayList(sql , begin_hashmap , null);
		}
		else
		return null;
	}

//-----resultArrayList 3
	public  static ArrayList<HashMap<String,Object>> resultArrayList(
		String sql ,
		HashMap<String,Object> begin_hashmap ,
		HashMap<String,Object> end_hashmap
	)
	{
		if( sqliteDatabase  != null )
		{
			String cols = sql.toLowerCase();
			String[] sql_ary ;
			// Example: "select a.id, b.name as title from t a" loses everything from " from" on,
			// then "select ", leaving "a.id, b.name as title"; the loop then strips the table
			// prefixes and everything up to "as ", giving keys "id" and "title".
			cols = cols.replaceAll("[ ]+from[a-zA-Z0-9 -_,=.><]+","");
			cols = cols.replaceAll("select[ ]+","");
			sql_ary = cols.split(",");
			for(int i=0;i<sql_ary.length;i++){
				sql_ary[i] = sql_ary[i].trim();
				sql_ary[i] = sql_ary[i].replaceAll("[a-zA-Z0-9-_]+\\.","");
				sql_ary[i] = sql_ary[i].replaceAll("[\u4e00-\u9fffa-zA-Z0-9-_ ||':]+as[ ]+","");
			}
			
			HashMap<String,Object> hs;
			ArrayList<HashMap<String,Object>> rows = new ArrayList<HashMap<String,Object>>();
			Cursor item_cur = sqliteDatabase.rawQuery(sql,null);
			// A "*" select list takes its keys from the result's own column names.
			if( sql_ary[0].equals("*") ) sql_ary = item_cur.getColumnNames();
			// An empty result returns an empty list without the begin or end rows; otherwise a
			// non-empty begin_hashmap goes first and a non-empty end_hashmap goes last.
			if( sql_ary.length == 0 || item_cur.getCount() == 0 )
			{
				item_cur.close();
				return rows;
			}
			if(begin_hashmap != null && begin_hashmap.size()>0) rows.add(begin_hashmap);
			item_cur.moveToFirst();
			while( ! item_cur.isAfterLast() )
			{
				hs = new HashMap<String,Object>();
				for(int i=0;i<sql_ary.length;i++){
					// Key i pairs with cursor column i, and every value is read as a string.
					hs.put(sql_ary[i],item_cur.getString(i));
				}
				rows.add(hs);
				item_cur.moveToNext();
			}
			if(end_hashmap != null && end_hashmap.size()>0) rows.add(end_hashmap);
			item_cur.close();
			return rows;
		}
		else
		return null;
	}

//-----resultArrayList 4 清空并填充既有Rows
	public  static void resultArrayList(
		String sql ,
		ArrayList<HashMap<String,Object>> rows)
		{
		if( sqliteDatabase  != null )
		{
			// This overload reuses the caller's list and adds no begin or end rows; with no open
			// database the list is left unchanged.
			rows.clear();
			String cols = sql.toLowerCase();
			String[] sql_ary ;
			// select from 之间 如果有子查询 就会产生bug ， 这里的预处理是仅限于主表和单表的联合查询用
			cols = cols.replaceAll("[ ]+from[a-zA-Z0-9 -_,=.><]+","");
			cols = cols.replaceAll("select[ ]+","");
			sql_ary = cols.split(",");
			for(int i=0;i<sql_ary.length;i++){
				sql_ary[i] = sql_ary[i].trim();
				sql_ary[i] = sql_ary[i].replaceAll("[a-zA-Z0-9-_]+\\.","");
				sql_ary[i] = sql_ary[i].replaceAll("[\u4e00-\u9fffa-zA-Z0-9-_ ||':]+as[ ]+","");
			}

			HashMap<String,Object> hs;
			Cursor item_cur = sqliteDatabase.rawQuery(sql,null);
			// A "*" select list takes its keys from the result's own column names.
			if( sql_ary[0].equals("*") ) sql_ary = item_cur.getColumnNames();
			item_cur.moveToFirst();
			while( ! item_cur.isAfterLast() )
			{
				hs = new HashMap<String,Object>();
				for(int i=0;i<sql_ary.length;i++){
					hs.put(sql_ary[i],item_cur.getString(i));
				}
				rows.add(hs);
				item_cur.moveToNext();
			}
			item_cur.close();
		}
	}

	public  ArrayList<HashMap<String, Object>> queryTableInfo()
	{
		if( sqliteDatabase  != null )
		{
			ArrayList<HashMap<String, Object>> rows;
			// Because the select list is "*", the keys are sqlite_master's own column names.
			rows = resultArrayList("select * from sqlite_master where type = 'table'");
			return rows;
		}
		else
		return null;
	}

}
