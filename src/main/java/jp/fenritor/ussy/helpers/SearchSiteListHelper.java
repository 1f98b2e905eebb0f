/*
 * Keeps a list of search sites (name, URL prefix, offset and an editable flag) in an SQLite table,
 * and seeds three non-editable defaults when the database is first created. insert adds user rows
 * inside a transaction. readAt and read walk the query result backwards from its last row, so
 * position 0 is the last row returned. The two delete methods remove rows by name or by _id.
 */
package jp.fenritor.ussy.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.shviewer.R;

public class SearchSiteListHelper extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "search_site";
	private static final int DB_VERSION = 1;

	/**
	 * One row as filled by readAt; editable is 0 for the seeded defaults and 1 for rows added
	 * through insert, which is also the field's initial value.
	 */
	static public class Data {
		public int id      = 0;
		public String name = "";
		public String url  = "";
		public int offset  = 0;
		public int editable = 1;
	}
	/**
	 * Kept so onCreate can reach the app's string resources.
	 */
	private Context _parent;

	public SearchSiteListHelper(Context context) {
		// The database file takes the table's name; raising DB_VERSION makes onUpgrade run on
		// existing installs.
		super(context, TABLE_NAME, null, DB_VERSION);
		_parent = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// site_offset and editable are declared text and written as strings; readAt reads them
		// back with getInt, and SQLite converts the text to an integer.
		db.execSQL("create table search_site " +
			   "(_id integer primary key autoincrement, " +
		           "site_name text not null, "      +
		           "site_url text not null, "       +
		           "site_offset text, "              +
		           "editable text" 
		           + ");");
		MyLog.i(new Throwable(), "search_site is created");
		String site_name, site_url;
		int site_offset, editable;
		_parent.getString(R.string.web_search_site_add);
		
		// Defaults get editable 0 so they can be told apart from user rows, which insert always
		// writes with 1.
		editable = 0;
		// Default の登録
		site_name = "SPACE ALC";
		site_url  = "http://eow.alc.co.jp/sp/search.html?q=";
		site_offset = 0;
		db.execSQL("insert into search_site(site_name, site_url, site_offset, editable) values " +
		           "('" 
		           + site_name + "','" 
		           + site_url  + "','" 
		           + site_offset + "','" 
		           + editable + "');");
		site_name = "Yahoo辞書";
		site_url  = "http://dic.yahoo.co.jp/dsearch?enc=UTF-8&p=";
		site_offset = 0;
		db.execSQL("insert into search_site(site_name, site_url, site_offset, editable) values " +
		           "('" 
		           + site_name + "','" 
		           + site_url  + "','" 
		           + site_offset + "','" 
		           + editable + "');");
		site_name = "goo辞書";
		site_url  = "http://dictionary.goo.ne.jp/smp/srch/ej3/@/m0u/";
		site_offset = 0;
		db.execSQL("insert into search_site(site_name, site_url, site_offset, editable) values " +
		           "('" 
		           + site_name + "','" 
		           + site_url  + "','" 
		           + site_offset + "','" 
		           + editable + "');");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MyLog.i(new Throwable(), "search_site Upgrade start");
		// An upgrade drops every row, user additions included, and onCreate then puts back only
		// the three defaults.
		db.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(db);
	}

	public boolean insert(String site_name, String site_url, int site_offset) {
		MyLog.d(new Throwable(), "site_name = " + site_name);
		boolean result = true;
		SQLiteDatabase db = this.getWritableDatabase();
		// The transaction commits only if execSQL succeeds; the return false inside the catch
		// still runs the finally, which ends the uncommitted transaction and closes the database.
		db.beginTransaction();
		try {
			int editable = 1;
			try {
				// String.valueOf turns a null name or URL into the text "null", so such a call
				// still satisfies the not null columns.
				db.execSQL("insert into search_site(site_name, site_url, site_offset, editable) values " +
				           "(?, ?, ?, ?);",
				           new Object[] {
				           String.valueOf(site_name),
				           String.valueOf(site_url),
				           String.valueOf(site_offset),
				           String.valueOf(editable) });
				db.setTransactionSuccessful();
			}
			catch (Exception e) {
				MyLog.e(new Throwable(), "保存中に例外が発生しました");
				e.printStackTrace();
				return false;
			}
		}
		finally {
			db.endTransaction();
			db.close();
		}
		return result;
	}

	/**
	 * Counts back from the last row: with 5 rows, pos 0 gives the fifth and pos 2 the third. If it
	 * returns false, data is left as it was.
	 */
	public boolean readAt(int pos, SearchSiteListHelper.Data data) {
		boolean ret = false;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			Cursor cursor = db.query(TABLE_NAME, 
					new String[] {"_id", "site_name", "site_url", "site_offset", "editable"},
					null, null, null, null, null, null);
			// An empty table returns early, before moveToLast is called on a cursor with no rows.
			if (cursor.getCount() == 0) {
				cursor.close();
				db.close();
				return false;
			}
			MyLog.d(new Throwable(), " pos = "  + pos);
			cursor.moveToLast();
			// With 3 rows and pos 3, the third moveToPrevious fails and the method returns false.
			for (int i = 0; i < pos; i++) {
				if (!cursor.moveToPrevious()) {
					cursor.close();
					db.close();
					return false;
				}
			}
			data.id = cursor.getInt(0);
			data.name = cursor.getString(1);
			data.url  = cursor.getString(2);
			data.offset = cursor.getInt(3);
			data.editable = cursor.getInt(4);
			MyLog.d(new Throwable(), "id = " + data.id + " site_name = " + data.name + " site_url = " + data.url + " offset = " + data.offset);
			ret = true;
			cursor.close();

		} catch ( SQLException e ) {
			MyLog.e(new Throwable(), e.toString());
		}
		db.close();
		return ret;
	}

	/**
	 * Appends to the caller's lists without clearing them, in the same reverse order as readAt, so
	 * list index i matches readAt(i) when the lists start empty. Returns the number of rows
	 * appended, and 0 for an empty table or an SQLException thrown before the first row.
	 */
	public int read(List<Integer> ids, List<String> site_names, List<String> site_urls, List<Integer> site_offsets) {
		int count = 0;
		SQLiteDatabase db = this.getReadableDatabase();
		try {
			Cursor cursor = db.query(TABLE_NAME, 
					new String[] {"_id", "site_name", "site_url", "site_offset"},
					null, null, null, null, null);
			if (cursor.getCount() == 0) {
				cursor.close();
				db.close();
				return 0;
			}
			cursor.moveToLast();
			// The cursor already stands on the last row, so the body runs first, and
			// moveToPrevious fails once the first row has been read.
			do {
				ids.add(cursor.getInt(0));
				site_names.add(cursor.getString(1));
				site_urls.add(cursor.getString(2));
				site_offsets.add(cursor.getInt(3));
				MyLog.d(new Throwable(), " site_name = " + cursor.getString(0) + " site_url = " + cursor.getString(1));
				count++;
				if (!cursor.moveToPrevious()) {
					break;
				};
			} while(true);
			cursor.close();
		} catch ( SQLException e ) {
			MyLog.e(new Throwable(), e.toString());
		}
		db.close();
		return count;
	}

	/**
	 * Removes every row with that name, defaults included, so duplicate names all go at once.
	 */
	public void delete(String site_name) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.delete(TABLE_NAME, "site_name = ?", new String[] { site_name});
		} catch ( SQLException e ) {
			MyLog.e(new Throwable(), e.toString());
		}
		db.close();
	}

	public void delete(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.delete(TABLE_NAME, "_id = ?", new String[] { String.valueOf(id)});
		} catch ( SQLException e ) {
			MyLog.e(new Throwable(), e.toString());
		}
		db.close();
	}

	/**
	 * Drops the table without recreating it; SQLiteOpenHelper does not call onCreate again for an
	 * existing database at the same version.
	 */
	public void deleteTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.execSQL("drop table if exists " + TABLE_NAME);
		} catch ( SQLException e ) {
			MyLog.e(new Throwable(), e.toString());
		}
	}
}
