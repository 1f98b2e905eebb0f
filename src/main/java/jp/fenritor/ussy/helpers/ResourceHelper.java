package jp.fenritor.ussy.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import jp.fenritor.ussy.shviewer.R;

/**
 * Local変数の取得のためのヘルパー
 */
public class ResourceHelper {
	/**
	 * Holds the most recently constructed helper; null until one is created.
	 */
	private static ResourceHelper instance = null;

	/** 親Activity */
	protected Context _context;

	protected SharedPreferences _sp;
	protected SharedPreferences _spForSettings;
	protected SharedPreferences.Editor _editor;
	protected SharedPreferences.Editor _editorForSettings;

	/**
	 * Static, so all instances share it and a new instance does not reset it. It is not saved, so
	 * it is false again after the process restarts.
	 */
	protected static boolean _isKeyAuthed = false;

	/************************************************************************
	 * Constructor
	 ***********************************************************************/
	public ResourceHelper(Context context) {
		_context = context;
		// Two stores are used: a private file named by key_sp_common, and the app's default
		// preferences for settings.
		_sp = _context.getSharedPreferences(getSPKey(), Context.MODE_PRIVATE);
		_spForSettings = PreferenceManager.getDefaultSharedPreferences(_context);
		// Each editor is created once and reused. puts from all callers pile up in it until the
		// matching commit.
		_editor = _sp.edit();
		_editorForSettings = _spForSettings.edit();
		instance = this;
	}

	public static ResourceHelper getInstance(){
		return instance;
	}

	/************************************************************************
	 * Public
	 ***********************************************************************/
	/**
	 * プロダクトキーが確認されれば true とする
	 * @param isAuthed
	 */
	public void setIsKeyAuthed(boolean isAuthed) {
		// Writes the static field, so the change is seen through every instance.
		_isKeyAuthed = isAuthed;
	}

	/**
	 * プロダクトキーの認証状態を返す
	 * @return
	 */
	public boolean isKeyAuthed() {
		return _isKeyAuthed;
	}

	/**
	 * Resourceオブジェクトの取得
	 * @return
	 */
	public Resources getResource(){
		return _context.getResources();
	}

	/**
	 * EJモードかどうかを取得
	 * @return
	 */
	public static boolean isEJMode(Context context){
		// These flags come from bool resources, so they are fixed by the build and resource
		// configuration, not by the user.
		return context.getResources().getBoolean(R.bool.ej_mode);
	}
	public boolean isEJMode(){
		return _context.getResources().getBoolean(R.bool.ej_mode);
	}


	/**
	 * Memoryモードかどうかを取得
	 * @return
	 */
	public static boolean isMemoryMode(Context context){
		return context.getResources().getBoolean(R.bool.memory_mode);
	}
	public boolean isMemoryMode(){
		return _context.getResources().getBoolean(R.bool.memory_mode);
	}

	/**
	 * 広告フラグを取得
	 * @return
	 */
	public static boolean isAdvertisement(Context context){
		return context.getResources().getBoolean(R.bool.advertisement);
	}
	public boolean isAdvertisement(){
		return _context.getResources().getBoolean(R.bool.advertisement);
	}

	/**
	 * Spキーを取得
	 * @return
	 */
	public static String getSPKey(Context context){
		// This string names the preference file. Changing it points at a different file, so
		// previously saved values are no longer read.
		return context.getString(R.string.key_sp_common);
	}

	public String getSPKey(){
		return _context.getString(R.string.key_sp_common);
	}

	/**
	 * アプリ名称を取得
	 * @return
	 */
	public static String getAppName(Context context){
		return context.getString(R.string.app_name);
	}

	public String getAppName(){
		return _context.getString(R.string.app_name);
	}

	/**
	 * 指定したIDからStringを返す
	 * @param context
	 * @param id
	 * @return
	 */
	public static String getString(Context context, int id){
		return context.getString(id);
	}

	/**
	 * 指定したIDからStringを返す
	 * @param id
	 * @return
	 */
	public String getString(int id){
		return _context.getString(id);
	}

	/**
	 * 指定したIDからIntegerを返す
	 * @param context
	 * @param id
	 * @return
	 */
	public static int getInt(Context context, int id){
		return context.getResources().getInteger(id);
	}

	/**
	 * 指定したIDからIntegerを返す
	 * @param id
	 * @return
	 */
	public int getInt(int id){
		return _context.getResources().getInteger(id);
	}

	/**
	 * 指定したIDからSharedPreferenceのStringを返す
	 * @param context
	 * @param sp
	 * @param keyId
	 * @param defValue
	 * @return
	 */
	public static String getStringFromSp(Context context, SharedPreferences sp, int keyId, String defValue){
		// The stored key is the resource's string value, not its ID. Renaming that string loses
		// access to the saved value.
		return sp.getString(context.getString(keyId), defValue);
	}

	/**
	 * 指定したIDからStringを返す
	 * @param keyId
	 * @param defValue
	 * @return
	 */
	public String getStringFromSp(int keyId, String defValue){
		return _sp.getString(_context.getString(keyId), defValue);
	}

	/**
	 * 指定したIDからStringを返す
	 * @param keyId
	 * @param defValue
	 * @return
	 */
	public String getStringFromSpForSettings(int keyId, String defValue){
		return _spForSettings.getString(_context.getString(keyId), defValue);
	}

	/**
	 * 指定したIDからIntegerを返す
	 * @param context
	 * @param sp
	 * @param keyId
	 * @param defValue
	 * @return
	 */
	public static int getIntFromSp(Context context, SharedPreferences sp, int keyId, int defValue){
		// Reading a key that holds another type throws ClassCastException; defValue is used only
		// when the key is missing.
		return sp.getInt(context.getString(keyId), defValue);
	}

	/**
	 * 指定したIDからIntegerを返す
	 * @param keyId
	 * @param defValue
	 * @return
	 */
	public int getIntFromSp(int keyId, int defValue){
		return _sp.getInt(_context.getString(keyId), defValue);
	}

	/**
	 * 指定したIDからIntegerを返す
	 * @param keyId
	 * @param defValue
	 * @return
	 */
	public int getIntFromSpForSettings(int keyId, int defValue){
		return _spForSettings.getInt(_context.getString(keyId), defValue);
	}

	/**
	 * 指定したIDからFloatを返す
	 * @param context
	 * @param sp
	 * @param keyId
	 * @param defValue
	 * @return
	 */
	public static float getFloatFromSp(Context context, SharedPreferences sp, int keyId, float defValue){
		return sp.getFloat(context.getString(keyId), defValue);
	}

	/**
	 * 指定したIDからFloatを返す
	 * @param keyId
	 * @param defValue
	 * @return
	 */
	public float getFloatFromSp(int keyId, float defValue){
		return _sp.getFloat(_context.getString(keyId), defValue);
	}

	/**
	 * 指定したIDからFloatを返す
	 * @param keyId
	 * @param defValue
	 * @return
	 */
	public float getFloatFromSpForSettings(int keyId, float defValue){
		return _spForSettings.getFloat(_context.getString(keyId), defValue);
	}

	/**
	 * 指定したIDからBooleanを返す
	 * @param context
	 * @param sp
	 * @param keyId
	 * @param defValue
	 * @return
	 */
	public static boolean getBooleanFromSp(Context context, SharedPreferences sp, int keyId, boolean defValue){
		return sp.getBoolean(context.getString(keyId), defValue);
	}

	/**
	 * 指定したIDからBooleanを返す
	 * @param keyId
	 * @param defValue
	 * @return
	 */
	public boolean getBooleanFromSp(int keyId, boolean defValue){
		return _sp.getBoolean(_context.getString(keyId), defValue);
	}

	/**
	 * 指定したIDからBooleanを返す
	 * @param keyId
	 * @param defValue
	 * @return
	 */
	public boolean getBooleanFromSpForSettings(int keyId, boolean defValue){
		return _spForSettings.getBoolean(_context.getString(keyId), defValue);
	}

	/**
	 * 指定したIDからStringを書き込む
	 * @param keyId
	 * @param value
	 */
	public void putToSp(int keyId, String value){
		// Only stages the value; nothing is saved until commitSp().
		_editor.putString(this.getString(keyId), value);
	}

	/**
	 * 指定したIDからIntegerを書き込む
	 * @param keyId
	 * @param value
	 */
	public void putToSp(int keyId, int value){
		_editor.putInt(this.getString(keyId), value);
	}

	/**
	 * 指定したIDからFloatを書き込む
	 * @param keyId
	 * @param value
	 */
	public void putToSp(int keyId, float value){
		_editor.putFloat(this.getString(keyId), value);
	}

	/**
	 * 指定したIDからBooleanを書き込む
	 * @param keyId
	 * @param value
	 */
	public void putToSp(int keyId, boolean value){
		_editor.putBoolean(this.getString(keyId), value);
	}

	/**
	 * 保存内容をコミットする
	 */
	public void commitSp(){
		// commit() writes synchronously on the calling thread; its boolean result is ignored.
		_editor.commit();
	}

	/**
	 * 設定内容をリセットする
	 */
	public void resetSp(){
		// The editor applies clear before its puts, so values staged before this call are still
		// written by this commit.
		_editor.clear();
		_editor.commit();
	}

	/**
	 * 指定したIDからStringを書き込む
	 * @param keyId
	 * @param value
	 */
	public void putToSpForSettings(int keyId, String value){
		_editorForSettings.putString(this.getString(keyId), value);
	}

	/**
	 * 指定したIDからIntegerを書き込む
	 * @param keyId
	 * @param value
	 */
	public void putToSpForSettings(int keyId, int value){
		_editorForSettings.putInt(this.getString(keyId), value);
	}

	/**
	 * 指定したIDからFloatを書き込む
	 * @param keyId
	 * @param value
	 */
	public void putToSpForSettings(int keyId, float value){
		_editorForSettings.putFloat(this.getString(keyId), value);
	}

	/**
	 * 指定したIDからBooleanを書き込む
	 * @param keyId
	 * @param value
	 */
	public void putToSpForSettings(int keyId, boolean value){
		_editorForSettings.putBoolean(this.getString(keyId), value);
	}

	/**
	 * 保存内容をコミットする
	 */
	public void commitSpForSettings(){
		_editorForSettings.commit();
	}

	/**
	 * 設定内容をリセットする
	 */
	public void resetSpOfSettings(){
		// Same as resetSp, but for the default settings preferences.
		_editorForSettings.clear();
		_editorForSettings.commit();
	}

}
