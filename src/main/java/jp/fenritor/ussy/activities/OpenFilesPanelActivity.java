/*
 * Lets the user pick two file paths, labelled J and E, starting from paths and a safe-mode flag
 * passed in the launching Intent and returning both labels in the result Intent on OK. onClickOpen
 * records which Open button was pressed and shows a FileSelectorDialog filtered by FILTERS. The
 * dialog calls back onClickFileList, which writes the chosen path into that button's label. The
 * labels themselves hold the current paths, so _currentBtnId must be set before the callback
 * arrives.
 */
package jp.fenritor.ussy.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.FileSelectorDialog;
import jp.fenritor.ussy.shviewer.R;

public class OpenFilesPanelActivity extends Activity implements FileSelectorDialog.onFileSelectorListener {

	private final String DBG_TAG = "MyOpenFilesPanelActivity";

	private TextView _textPathJ,_textPathE;

	private String _str_PathJ,_str_PathE;
	
	private String _rootPath = "/";

	/**
	 * Id of the most recently pressed Open button; while it is still 0, onClickFileList updates no
	 * label.
	 */
	private int _currentBtnId = 0;
	
	private	boolean	_isSafeMode = false;

	/** ファイル選択用の拡張子フィルター **/
	public final static List<String> FILTERS = Arrays.asList(new String[]{
			".*.zip",
			".*.rar",
			".*.jpg",
			".*.jpeg",
			".*.png",
			".*.bmp",
			".*.gif",
	});

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.open_panel );
        MyLog.d( DBG_TAG,  "onCreate0"  );
        setContentView( R.layout.open_panel );

        // Intentからパス名とセーフモード設定を取得する
        Intent intent = getIntent();
		// Both path extras are expected to be present, since isEmpty is called on them below.
		_str_PathJ = intent.getStringExtra( getString( R.string.key_intent_path_j ) );
		_str_PathE = intent.getStringExtra( getString( R.string.key_intent_path_e ) );
		// Safe mode defaults to false when the extra is missing; it is only forwarded to the file
		// dialog.
		_isSafeMode   = intent.getBooleanExtra(getString(R.string.key_intent_safemode), false);
        
        //パス名テキストのViewを取得
        _textPathJ = (TextView)findViewById(R.id.textOpenPathJ);
        _textPathE = (TextView)findViewById(R.id.textOpenPathE);

        // An empty path shows the "select file" text, which onClickOpen compares against and
        // onClickOK returns as is.
        if ( _str_PathJ.isEmpty() )   _textPathJ.setText(getString(R.string.select_file));
        else						   _textPathJ.setText( _str_PathJ );

        if ( _str_PathE.isEmpty() )   _textPathE.setText(getString(R.string.select_file));
		else	  					  _textPathE.setText( _str_PathE );

		// The default starting folder for the dialog when a label has no path yet.
		_rootPath = Environment.getExternalStorageDirectory().toString();
		MyLog.d( DBG_TAG, "rootPath = " + _rootPath );

    }


	/**
	 * 「開く」ボタン押下時のイベント処理
	 **/
	public void onClickOpen( View v ) {
		MyLog.d( DBG_TAG, "onClickOpenJ" );
		// Remembered so the later dialog callback knows which label to fill.
		_currentBtnId = v.getId();
		
	    FileSelectorDialog dlg = new FileSelectorDialog( this );
	    dlg.setTitle(getText(R.string.open_file_panel_name));
	    dlg.setOnFileSelectorDialogListener( this );
	    dlg.setDirectorySelect(false);
	    dlg.setSafeMode( _isSafeMode );
	    dlg.setFilters( FILTERS );
	    
	    // 表示済みのファイルがあれば、その場所を起点にする。無ければ規定値を優先
	    String dialogPath = _rootPath;
	    
	    // The dialog starts from the path already shown for that button, otherwise (the label still
	    // reads "select file") from the external storage root.
	    if ( _currentBtnId == R.id.bOpenJ && !_textPathJ.getText().toString().equals(getString(R.string.select_file))){
	    	dialogPath = _textPathJ.getText().toString();
	    }else if( _currentBtnId == R.id.bOpenE && !_textPathE.getText().toString().equals(getString(R.string.select_file))){
	    	dialogPath = _textPathE.getText().toString();
	    }
	    
	    // If the stored path names an existing file, it is preselected in the dialog; a folder or
	    // missing path is only used as the start location.
	    File file = new File( dialogPath );
	    if( file.isFile() ) dlg.setSelectdFile( file );

	    dlg.show( file.getAbsolutePath(), dialogPath );
	}

	/**
	 * ファイルを選択した場合のイベント処理
	 **/
	public void onClickFileList( File file ) {
		MyLog.d( DBG_TAG, "onClickFileList" );

		// A null from the dialog is treated as a failed open and only shows a toast; neither label
		// changes.
		if( file == null ) {
			// エラー処理
			MyLog.d( DBG_TAG, "onClickFileList2" );
			Toast.makeText( getBaseContext(), "File open error!!", Toast.LENGTH_SHORT).show();
		} else {
			MyLog.d( DBG_TAG, "onClickFileList3"+file.getAbsolutePath() );
			// Only the label of the remembered button changes; any other id leaves both labels
			// alone.
			if ( _currentBtnId == R.id.bOpenJ )      	_textPathJ.setText(file.getAbsolutePath());
			else if ( _currentBtnId == R.id.bOpenE )    _textPathE.setText(file.getAbsolutePath());

		}
	}

	/**
	 * OKボタン押下時のイベント処理
	 **/
	public void onClickOK( View v ) {
		MyLog.d( DBG_TAG, "onClickOK" );
		// OKボタンが押されたらIntentにファイルのパスを設定して呼び出し元に返す
        Intent intent = new Intent();
        // Labels are read back directly, so a side the user never picked carries the "select file"
        // text rather than an empty string.
        intent.putExtra( getString(R.string.key_intent_path_e), _textPathE.getText().toString() );
        intent.putExtra( getString(R.string.key_intent_path_j), _textPathJ.getText().toString() );

        setResult(RESULT_OK, intent);
        finish();

	}

	/**
	 * キャンセルボタン押下時のイベント処理
	 **/
	public void onClickCANCEL( View v ) {
		MyLog.d( DBG_TAG, "onClickCANCEL" );
		// No Intent is attached, so the caller receives no paths on cancel.
		setResult(RESULT_CANCELED);
		finish();

	}

}
