/*
 * Keeps a history of search words in an SQLite table that lives in a database file of the same
 * name. insert adds one row per call, even for a word already stored. read walks the rows from
 * last to first and returns each word once, with its id, newest first. delete removes every row
 * holding a word, and deleteTable drops the whole table. Each method opens its own database
 * handle.
 */
package jp.fenritor.ussy.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import jp.fenritor.ussy.common.MyLog;

public class SearchHistoryHelper extends SQLiteOpenHelper {
	/** テーブル名 */
	final static private String TABLE_NAME = "search_history";

	/** データベースのバージョン */
	final static private int DB_VERSION = 1;

	public SearchHistoryHelper(Context context) {
		// The database file takes the table's name, and raising DB_VERSION makes onUpgrade run on
		// the next open.
		super(context, TABLE_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// テーブルの作成
		db.execSQL(
				"create table " + TABLE_NAME + " (" +
						"_id integer primary key autoincrement, " +
						"sword text not null);" );
		MyLog.i(new Throwable(),TABLE_NAME + " is created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// バージョンアップ時の処理
		// 注）DBを削除して再インストールを行う場合、この処理はコールされない
		MyLog.i(new Throwable(), TABLE_NAME + " Upgrade start");
		// An upgrade throws away all stored history and builds an empty table.
		db.execSQL("drop table if exists " + TABLE_NAME);
		onCreate(db);
	}

	/**
	 * 単純な１列だけの挿入を行う
	 * 
	 * @param sword
	 * @return 成功すれば true
	 */
	public boolean insert(String sword) {
		MyLog.d(new Throwable(), "sword = " + sword);

		boolean result = true;
		// 書き込み可能なデータベースを読み込む
		SQLiteDatabase db = getWritableDatabase();

		// データ挿入
		db.beginTransaction();
		try{
			// The ? placeholder binds sword as a value, so quotes in a word cannot change the
			// statement.
			db.execSQL("insert into " + TABLE_NAME 
					+ "(sword)"
					+ " values (?);",
					new Object[] {sword});
			db.setTransactionSuccessful();
		}
		catch(Exception e){
			MyLog.e(new Throwable(),"保存中に例外が発生しました");
			e.printStackTrace();
			result = false;
		}
		finally{
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise the
			// insert is rolled back and false is returned.
			db.endTransaction();
			db.close();
		}

		return result;
	}

	/**
	 * テーブルから新しい順に重複を除いて読み込みを行う
	 */
	public int read(List<Integer> ids, List<String> words) {
		int counter = 0;

		SQLiteDatabase db = getReadableDatabase();
		Cursor cr = null;

		try {
			cr = db.query(
					TABLE_NAME,
					new String[]{"_id", "sword"},
					null, //WHERE句
					null, //WHERE句に?を使う場合、?を置き換える文字列
					null, //グループ集計行の条件式
					null, //グルーピング条件
					null  //ORDER BY句
			);

			// For an empty table the lists are left unchanged and 0 is returned.
			if(cr.getCount() == 0){
				cr.close();
				db.close();
				return 0;
			}

			cr.moveToLast();
			do{
				// Going backwards keeps only the latest copy of each word. For example, rows 1:a,
				// 2:b, 3:a give words [a, b] with ids [3, 2]. A word already in the list passed in
				// is skipped too.
				if(!words.contains(cr.getString(1))){
					ids.add(cr.getInt(0));
					words.add(cr.getString(1));
					MyLog.d(new Throwable()," history = " + cr.getString(0));
					counter++;
				}
			}while(cr.moveToPrevious());
			cr.close();
		} catch (SQLException e) {
			MyLog.e(new Throwable(),e.toString());
		}

		db.close();
		return counter;
	}

	/**
	 * 指定した検索語を削除する
	 */
	public void delete(String word) {
		SQLiteDatabase db = getWritableDatabase();
		// 行削除
		try{
			// Removes every row whose word matches exactly, not just the newest.
			db.delete(
					TABLE_NAME,
					"sword = ?",
					new String[] {word});
		} catch (SQLException e) {
			MyLog.e(new Throwable(),e.toString());
		}
		db.close();
	}

	/**
	 * テーブルを削除する
	 */
	public void deleteTable() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL("drop table if exists " + TABLE_NAME);
		} catch (SQLException e) {
			MyLog.e(new Throwable(),e.toString());
		}
	}
}
