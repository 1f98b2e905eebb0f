/*
 * Builds a preference screen from an XML resource whose show-all, hide-all and delete-all items
 * act on the shared MarkerManager singleton. onCreate fetches the manager, and
 * onPreferenceTreeClick matches the clicked key against string resources, calls the manager, then
 * closes the screen. Deleting first asks for confirmation in a dialog. The seek-bar callbacks copy
 * the distance seek bar's progress into _distance and its text view.
 */
package jp.fenritor.ussy.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.shviewer.R;

/** マーカー設定画面アクティビティ */
public class MarkerSettingsActivity extends PreferenceActivity implements SeekBar.OnSeekBarChangeListener
{
	private TextView   _textDistance;        // 距離ノブを表すテキスト
	private SeekBar    _seekBarDistance;     // 距離用シークバー
	private Button     _btnOk;               // OKボタン
	private Button     _btnCancel;           // キャンセルボタン
	private Button     _btnDeleteAll;        // 全削除ボタン
	private boolean    _result        = false; // 画面の戻り値
	private CheckBox   _cboxRestriction;  // 消去光を制限するチェックボックス
	private boolean    _isRestriction 	= false; // 制限の有無
	private int        _distance;             // 消線距離
	private MarkerManager _markerMgr;


	/**
	 * onCreate
	 * @param savedInstanceState アプリ状態ハンドル
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);
		 addPreferencesFromResource(R.xml.marker_setting_pref);
		 // Fetched once here; every branch of onPreferenceTreeClick uses it, so it must be set
		 // before any click.
		 _markerMgr = MarkerManager.getInstance();

	}

	@Override
    protected void onStart()
    {
		super.onStart();
    }


    /**
	 * 画面に表示されている距離をセット
	 * @param distance 距離
	 */
	private void setDistance(final int distance)
	{
		// Keeps _distance and the shown text in step; progress 25 sets _distance to 25 and the
		// text to "25".
		_distance = distance;
		_textDistance.setText(Integer.toString(distance));
	}

	/**
	 * 設定結果を取得
	 * @return 設定結果
	 */
	public boolean getResult()
	{
		return _result;
	}

	/* (非 Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		// Identity check, so progress reported by any other seek bar is ignored.
		if(seekBar == _seekBarDistance)
			setDistance(progress);
	}

	/* (非 Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	/* (非 Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}

    // 全表示・全非表示・全削除の各項目
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen prefScreen, Preference pref) {
    	MyLog.d(new Throwable(), "onPreferenceTreeClick key="+pref.getKey() );
		
    	// Keys are matched against string resources, so a key renamed in the XML must also change
    	// in the resource.
    	if ( pref.getKey().equals(getString(R.string.key_mkr_setting_display_all))){
    		
    		// Applies the change to all markers, then finishes at once, so the screen closes after
    		// one tap.
    		_markerMgr.setAllVisibility( true );
			finish();
    		
    	}else if( pref.getKey().equals(getString(R.string.key_mkr_setting_hide_all))){
    		
    		_markerMgr.setAllVisibility( false );
			finish();

    		
    	} else if (pref.getKey().equals(getString(R.string.key_mkr_setting_delete_all))) {
			// Deletion cannot be undone, so it waits for confirmation and the screen stays open
			// until the user chooses.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage( getString(R.string.marker_setting_dialog_delete) )
					.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Markers are deleted and the screen closed only on the OK path.
							_markerMgr.deleteAllLines();
							finish();
						}
					}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancel only dismisses the dialog, leaving markers and the settings
							// screen as they were.
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}

    	// Every click still reaches the superclass, and its return value is passed back, so
    	// default preference handling keeps working.
    	return super.onPreferenceTreeClick(prefScreen, pref);
    }

}
