package jp.fenritor.ussy.activities;
import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.AccelerationDialog;
import jp.fenritor.ussy.dialog.BookMarkSelectorDialog;
import jp.fenritor.ussy.dialog.FileSelectorDialog;
import jp.fenritor.ussy.filemanager.FileManagerBase;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.managers.RotationManager;
import jp.fenritor.ussy.shviewer.R;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.DisplayImageView.DisplayRegion;
import jp.fenritor.ussy.views.DisplayImageView.InitialPosition;
import jp.fenritor.ussy.views.DisplayImageView.ScalePolicy;
import jp.fenritor.ussy.views.DisplayImageView.SpreadMode;
import jp.fenritor.ussy.views.MarkerControllerView;

/**
 * 画像表示画面のアクティビティ
 *
 */
public class MainViewerActivity extends Activity implements
	AccelerationDialog.onAccelerationDialogListener,
	FileSelectorDialog.onFileSelectorListener,
	BookMarkSelectorDialog.onBookMarkSelectorListener,
	OnTouchListener,RotationManager.onRotationListener,
	MarkerControllerView.onMarkerControllerListener,OnClickListener			
	{

	/** 設定：スクロール方向 */
	private String                       _setupScrollDirection;
	/** 設定：スライダー(下)の利用 */
	private String                       _setupSliderB;
	/** 設定：スライダー(右)の利用 */
	private String                       _setupSliderR;
	/** 設定：スライダー(左)の利用 */
	private String                       _setupSliderL;
	/** 設定：加速度による操作の方向 */
	private String                       _setupAccelerationDirection;
	/** 設定：音量ボタンの操作設定 */
	private String                       _setupVolumeBtn;
	/** 設定：バイブレーションの利用 */
	private boolean                      _setupVibration;

	/** 設定：見開き表示 */
	private SpreadMode         _setupSpreadMode;
	/** 設定：フリックによるページめくり */
	private boolean                      _setupFlickFlip;
	/** 設定：ページめくり時のアニメ */
	private boolean                      _setupAnimationEnable;
	/** 設定：加速度の表示 */
	private boolean                      _setupAccelerationDisplay;
	/** 設定：移動中の操作の制限 */
	private boolean                      _setupMoveRestriction;
	
	/** 設定：下部スライダーの表示 */
	private boolean                      _setupSliderBVisible;
	/** 設定：右スライダーの表示 */
	private boolean                      _setupSliderRVisible;
	/** 設定：左スライダーの表示 */
	private boolean                      _setupSliderLVisible;
	/** 設定：ページ送りボタンの表示 */
	private String                       _setupPageBtnVisible;
	/** 設定：ヒントの表示 */
	private boolean                      _setupPageBtnShowHint;
	/** 設定：安全モード */
	private boolean                      _setupSafeMode;
	/** 設定：コンティニュアスモード */
	private boolean                      _setupContScroll;

	/** 日本語のIndex */
	private int                          _indexJ;
	/** 英語のIndex */
	private int                          _indexE;

	/** 縮小した時の初期表示位置 */
	InitialPosition      _initialPosition;
	/** 縮小調整のモード */
	ScalePolicy            _adjustMode;
	/** 言語 */
	int                                  _currentLanguage;
	/** 現在表示している領域 */
	DisplayRegion          _currentDisplayRegion;
	/** リソースヘルパー */
	ResourceHelper         _resHelper;
	/** ファイルマネージャー(日) */
	private FileManagerBase _fileManagerJ;
	/** ファイルマネージャー(英) */
	private FileManagerBase _fileManagerE;
	/** マーカーマネージャー */
	private MarkerManager _markerMgr;
	/** 画像の表示コントロールView */
	private static DisplayImageView     _displayImageView;
	/** トースト */
	private Toast                        _toast;
	/** 下部のスライダーView */
	private static FrameLayout          _sliderBView;
	/** 左のスライダーView */
	private static FrameLayout          _sliderLView;
	/** 右のスライダーView */
	private static FrameLayout          _sliderRView;

	/** ページ送りボタン(次のページ) */
	private static ImageView            _pageNextBtn;	
	/** ページ送りボタン(前のページ) */
	private static ImageView            _pagePrevBtn;
	/** 設定：移動の感度 */
	private float                                                _moveSensitivity;
	
	enum ANIMATION_KIND {
		ALPHA,
		SLIDE,
		ROTATE
	}
	
	enum BTN_STATE {
		UP,
		DOWN,
		SPECIAL
	}
	
	/**
	 * 端末の設定値を取得します
	 * @return 再読み込みが必要な場合true
	 */
	private Boolean getSettingValues()
	{
		// Logging.
		MyLog.d(new Throwable(),"getSettingValues");
		
		// 返値
		Boolean needReload = false;
			
		// コンティニュアススクロールの取得
		_setupContScroll = _resHelper.getBooleanFromSpForSettings(
				R.string.key_setup_cont_scroll,false);
		
		// バイブレーションの取得
		_setupVibration =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_vibration,true);
		
		// 安全モードの取得
		_setupSafeMode = _resHelper.getBooleanFromSpForSettings(
				R.string.key_setup_safe_mode ,true);
		// フリックによるページめくりの取得
		_setupFlickFlip =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_flick_page ,false);		
		// アニメーションの取得
		_setupAnimationEnable =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_animation,true);		
		// 加速度の表示の取得
		_setupAccelerationDisplay =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_acceleration_display,true);
		// 移動中の操作の制限の取得		
		_setupMoveRestriction =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_move_restriction,false);
		// 音量ボタンの操作設定の取得			
		_setupVolumeBtn =
				_resHelper.getStringFromSpForSettings(
						R.string.key_setup_control_volume_button,
						getString(R.string.val_volume_button_page));
		// スクロール方向の取得			
		_setupScrollDirection =
				_resHelper.getStringFromSpForSettings(
						R.string.key_setup_scroll_direction,
						getString(R.string.val_direction_right));
		_setupSliderB =
				_resHelper.getStringFromSpForSettings(
						R.string.key_setup_slider_b,
						getString(R.string.val_slider_flip));	
		_setupSliderR = 
				_resHelper.getStringFromSpForSettings(
						R.string.key_setup_slider_r,
						getString(R.string.val_slider_scroll));
		_setupSliderL = 
				_resHelper.getStringFromSpForSettings(
						R.string.key_setup_slider_l,
						getString(R.string.val_slider_zoom));
		
		
		// 安全モードの設定
		_displayImageView.setSafeMode(_setupSafeMode);

		// ステータスバーの表示設定を取得する
		Boolean setupHideStatusBar = _resHelper.getBooleanFromSpForSettings(
				R.string.key_setup_status_bar, false);
		// The flag is cleared as well as added, so turning the setting off takes effect when
		// settings are read again.
		if (setupHideStatusBar) {
			// 非表示を表す
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// 非表示を解除する
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
			
		// 一旦非表示にする
		setSliderRLVisibility(_sliderLView,false);
		// All sliders and the acceleration indicator are hidden first, so a slider switched off in
		// settings never stays on screen.
		setSliderRLVisibility(_sliderRView,false);
		setSliderBVisibility(false);
		showAccelerationNg(false);
			
		// 調整を取得する
		String strAdjustMode = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_adjust_mode, getString(R.string.val_adjust_previous));
		
		// An unknown stored value falls back to FIT_AUTO, not to PREVIOUS, which is the default
		// when nothing is stored.
		ScalePolicy adjustMode = ScalePolicy.PREVIOUS; 
		if (strAdjustMode.equals(getString(R.string.val_adjust_auto))) {
			adjustMode = ScalePolicy.FIT_AUTO;
		} else if (strAdjustMode.equals(getString(R.string.val_adjust_width))) {
			adjustMode = ScalePolicy.FIT_WIDTH;
		} else if (strAdjustMode.equals(getString(R.string.val_adjust_height))) {
			adjustMode = ScalePolicy.FIT_HEIGHT;
		} else if (strAdjustMode.equals(getString(R.string.val_adjust_previous))) {				
			adjustMode = ScalePolicy.PREVIOUS;
		} else {
			// どれも該当しない場合
			// エラーとして、デフォルト値で継続する
			MyLog.e(new Throwable(), "Can't get _adjustMode!!" +
				getString(R.string.val_adjust_auto) + ","+ strAdjustMode);
			adjustMode = ScalePolicy.FIT_AUTO;
		}
		// 調整モードが変更されたか確認する			
		if (adjustMode != _adjustMode) {
			_adjustMode = adjustMode;
			needReload = true;
		}
			
		// 初期表示位置
		InitialPosition initialPosition = _initialPosition;
		String strInitialPosition = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_initial_position, getString(R.string.val_initial_position_top_right));
		// When the stored value matches none of these, the previous _initialPosition is kept, so
		// the unknown value never triggers a reload by itself.
		if (strInitialPosition.equals(getString(R.string.val_initial_position_continue))) {
			initialPosition = InitialPosition.INIT_POS_CONTINUE;
		} else if (strInitialPosition.equals(getString(R.string.val_initial_position_top_left))) {
			initialPosition = InitialPosition.INIT_POS_TOP_LEFT;
		} else if (strInitialPosition.equals(getString(R.string.val_initial_position_top_center))) {
			initialPosition = InitialPosition.INIT_POS_TOP_CENTER;
		} else if (strInitialPosition.equals(getString(R.string.val_initial_position_top_right))) {
			initialPosition = InitialPosition.INIT_POS_TOP_RIGHT;
		} else if (strInitialPosition.equals(getString(R.string.val_initial_position_center_left))) {
			initialPosition = InitialPosition.INIT_POS_CENTER_LEFT;
		} else if (strInitialPosition.equals(getString(R.string.val_initial_position_center_center))) {
			initialPosition = InitialPosition.INIT_POS_CENTER_CENTER;
		} else if (strInitialPosition.equals(getString(R.string.val_initial_position_center_right))) {
			initialPosition = InitialPosition.INIT_POS_CENTER_RIGHT;
		} else {
			// どれも該当しない場合
			MyLog.e(new Throwable(), "Can't get _adjustMode!! ! " + getString(R.string.val_initial_position_top_right));
		}
		// 縮小した時の位置の変更有無を確認
		if (initialPosition != _initialPosition) {
			_initialPosition = initialPosition;
			needReload = true;
		}
		
		// 設定値の取得
		String strMoveSensitivity =
				_resHelper.getStringFromSpForSettings(R.string.key_setup_move_sensitivity,
						getString(R.string.val_sensitivity_high));
			
		// The stored sensitivity label becomes a multiplier: low 0.5, normal 1.0, high 3.0. High
		// is the default when nothing is stored, and an unknown label gives 1.0.
		if (strMoveSensitivity.equals(getString(R.string.val_sensitivity_low))) {
			_moveSensitivity = 0.5f;
		} else if (strMoveSensitivity.equals(getString(R.string.val_sensitivity_normal))) {
			_moveSensitivity = 1.0f;
		} else if (strMoveSensitivity.equals(getString(R.string.val_sensitivity_high))) {
			_moveSensitivity = 3.0f;
		} else {
			MyLog.e(new Throwable(), "Can't get _moveSensitivity!!!");
			_moveSensitivity = 1.0f;	
		}			
		
		if (_setupSliderB.equals(getString(R.string.val_slider_not_use))) {
			_sliderBView.setVisibility(View.INVISIBLE);
		}else {
			_sliderBView.setVisibility(View.VISIBLE);
			ImageView imgSliderIcon = (ImageView)findViewById(R.id.img_page_slider_icon);
			// 方向
			if (_setupSliderB.equals(getString(R.string.val_slider_flip))) {			
				// The flip icon follows the scroll direction: pn when scrolling right and np
				// otherwise. A value other than flip or scroll leaves the current icon unchanged.
				if (_setupScrollDirection.equals(getString(R.string.val_direction_right))) {
					imgSliderIcon.setImageResource(R.drawable.page_slider_pn);
				}  else {
					imgSliderIcon.setImageResource(R.drawable.page_slider_np);								
				}
			} else if (_setupSliderB.equals(getString(R.string.val_slider_scroll))) {
				imgSliderIcon.setImageResource(R.drawable.scroll_h_slider_icon);		
			}
		}				
		// 設定値の取得
		String pageSliderVisible =  _resHelper.getStringFromSpForSettings(
				R.string.key_setup_slider_b_display,
				getString(R.string.val_visible));			
		 _setupSliderBVisible= pageSliderVisible.equals(getString(R.string.val_visible));
		setSliderBVisibility(false);	
			
		// The right and left sliders use the zoom icon or the vertical scroll icon. Any other
		// value keeps whatever icon was set before.
		if (_setupSliderR.equals(getString(R.string.val_slider_not_use))) {
			_sliderRView.setVisibility(View.INVISIBLE);				
		}else {
			ImageView imgSliderIcon = (ImageView)findViewById(R.id.img_zoom_slider_r_icon);								
			_sliderRView.setVisibility(View.VISIBLE);	
			if (_setupSliderR.equals(getString(R.string.val_slider_zoom))) {
				imgSliderIcon.setImageResource(R.drawable.zoom_slider_icon);
			}else if (_setupSliderR.equals(getString(R.string.val_slider_scroll))) {
				imgSliderIcon.setImageResource(R.drawable.scroll_v_slider_icon);								
			}
				
		}				
		// 設定値の取得
			
		String sliderRVisible = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_slider_r_display, getString(R.string.val_visible));			
		_setupSliderRVisible = sliderRVisible.equals(getString(R.string.val_visible));
		setSliderRLVisibility(_sliderRView,false);

		// 設定値の取得
		if (_setupSliderL.equals(getString(R.string.val_slider_not_use))) {
			_sliderLView.setVisibility(View.INVISIBLE);				
		}else {
			ImageView imgSliderIcon = (ImageView)findViewById(R.id.img_zoom_slider_l_icon);
			_sliderLView.setVisibility(View.VISIBLE);	
			if (_setupSliderL.equals(getString(R.string.val_slider_zoom))) {
				imgSliderIcon.setImageResource(R.drawable.zoom_slider_icon);
			}else if (_setupSliderL.equals(getString(R.string.val_slider_scroll))) {
				imgSliderIcon.setImageResource(R.drawable.scroll_v_slider_icon);								
			}
		}				
		String sliderLVisible = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_slider_l_display, getString(R.string.val_visible));			
		_setupSliderLVisible = sliderLVisible.equals(getString(R.string.val_visible));
		setSliderRLVisibility(_sliderLView,false);
			
		// ページ送りボタン
		// Memoryモードの場合はデフォルト値はfalse
		boolean defaultValue = true;
		// The page-button default applies only when the setting has never been stored.
		if (_resHelper.isMemoryMode()) {
			// Memoryモードの場合
			defaultValue = false;
		}
		boolean isPageBtnEnable =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_page_btn_enable,
						defaultValue);
		_setupPageBtnShowHint =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_page_btn_show_hint,
						true);	
		if (isPageBtnEnable) {
			_pageNextBtn.setVisibility(View.VISIBLE);
			_pagePrevBtn.setVisibility(View.VISIBLE);
		} else {
			// ページ送りボタンを隠す
			_pageNextBtn.setVisibility(View.INVISIBLE);
			_pagePrevBtn.setVisibility(View.INVISIBLE);
		}
		// 設定値の取得
		String pageBtnVisible = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_page_btn_display, getString(R.string.val_visible));			
		_setupPageBtnVisible = pageBtnVisible;
		setPageBtnState(_pageNextBtn,BTN_STATE.UP);
		setPageBtnState(_pagePrevBtn,BTN_STATE.UP);

		// ページ送りボタンの位置変更確認
		if (_resHelper.getBooleanFromSp(
				R.string.key_sp_page_btn_pos_changed, false))
		{
			// 変更されている場合の処理
			String pageBtnPos = _resHelper.getStringFromSpForSettings(
					R.string.key_setup_page_btn_pos,getString(R.string.val_page_btn_pos_c));
		
			updatePageBtnPos(pageBtnPos);
		
			// 値を戻し、ヒント表示する
			_resHelper.putToSp(R.string.key_sp_page_btn_pos_changed, false);
			// The changed flag is cleared and committed at once, so the position update and the
			// hint toast happen only once per change.
			_resHelper.commitSp();			
		
			// ヒント表示
			showToast(R.string.toast_hint_key_flip_btn, Toast.LENGTH_LONG);
		
		}
		// 見開き表示の取得
		String spreadMode = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_spread, getString(R.string.key_setup_spread));
	
		// A spread mode change also resets the display region (LEFT for left-to-right, RIGHT for
		// right-to-left, ALL for off) and commits it. Any unrecognised value means OFF.
		if (spreadMode.equals(getString(R.string.val_spread_lr))) {
			if (_setupSpreadMode != SpreadMode.LEFT_TO_RIGHT) {
				_setupSpreadMode = SpreadMode.LEFT_TO_RIGHT;
				_currentDisplayRegion = DisplayRegion.LEFT;
				_resHelper.putToSp(R.string.key_sp_display_region,
						displayRegion2Int(_currentDisplayRegion));
				_resHelper.commitSp();			
				needReload = true;
			}
		} else if (spreadMode.equals(getString(R.string.val_spread_rl))) {
			if (_setupSpreadMode != SpreadMode.RIGHT_TO_LEFT) {
				_setupSpreadMode = SpreadMode.RIGHT_TO_LEFT;
				_currentDisplayRegion = DisplayRegion.RIGHT;
				_resHelper.putToSp(R.string.key_sp_display_region,
						displayRegion2Int(_currentDisplayRegion));
				_resHelper.commitSp();			
				needReload = true;
			}		
		} else {
			// 該当しない場合はOFFの見開き表示
			if (_setupSpreadMode != SpreadMode.OFF) {
				_setupSpreadMode = SpreadMode.OFF;
				_currentDisplayRegion = DisplayRegion.ALL;
				_resHelper.putToSp(R.string.key_sp_display_region,
						displayRegion2Int(_currentDisplayRegion));
				_resHelper.commitSp();			
				needReload = true;
			}		
		}

		MyLog.d(new Throwable(),"_setupContScroll = "+_setupContScroll);
		MyLog.d(new Throwable(),"_setupScrollDirection = "+_setupScrollDirection);
		MyLog.d(new Throwable(),"_moveSensitivity = "+_moveSensitivity);
		MyLog.d(new Throwable(),"_setupVolumeBtn = "+_setupVolumeBtn);
		MyLog.d(new Throwable(),"_setupMoveRestriction = "+_setupMoveRestriction);					
		MyLog.d(new Throwable(),"spreadMode = "+spreadMode);
	
		// The result is true only when the scale policy, the initial position or the spread mode
		// differs from the value already held. Any other setting change is applied in place
		// without a reload.
		return needReload;
	}
	
	/**
	 * 画像の表示を開始します
	 * @param language 言語インデックス
	 * @param index ファイルインデックス
	 * @param scalePolicy 縮小ポリシー
	 * @param initialPosition 初期表示位置
	 * @return 正常に表示が開始された場合、true
	 */
	private boolean startDisplayImage(final int language, final int index,
			final ScalePolicy scalePolicy,
			final InitialPosition initialPosition) {
		// Returns false when the file manager is invalid, in which case the open-file dialog is
		// shown, or when neither loading path succeeds.
		MyLog.v(new Throwable(),"startDisplayImage");
		
		// In memory mode the marker state must be prepared before the image loads. If no marker
		// remains, every marker is made visible again so the page is never left blank.
		if(_resHelper.isMemoryMode())
		{
			// Memoryモードの場合
			// マーカーが一つも存在しない場合、すべて表示する
			if (!_markerMgr.isRemain()) {
				_markerMgr.setAllVisibility(true);				
			}
			// 表示領域の設定
			_markerMgr.setCurrentDisplayRegion(_currentDisplayRegion);
		}
		
		// Language 0 selects the Japanese manager and any other value selects the English one, the
		// same as getCurrentFileManager.
		FileManagerBase fManager =
				((language == 0) ? _fileManagerJ : _fileManagerE);
		
		// ファイルが開けなかった場合
		if (!fManager.isValid()) {
			showOpenFileDialog(getString(R.string.dialog_open_failure));
			MyLog.e(new Throwable(),"Can't open file(Path =" 
					+ fManager.getFilePath() + " ,index = " + index + ")");
			return false;
		}
		
		boolean isRet = true;
	
		// In safe mode, an entry that cannot be decoded from a stream is loaded only from its
		// file. Otherwise the stream is tried first and the file is the fallback, so the load
		// fails only when both fail.
		if (_setupSafeMode && !fManager.canDecodeInputStream(index)) {
			if (!_displayImageView.LoadImageFile( 
					fManager.getFile(index), true, scalePolicy, initialPosition,
					fManager.getRotationDegrees(index),_currentDisplayRegion)) {
				isRet = false;
			}
		} else {
			if (!_displayImageView.LoadInputStream( 
					fManager.getInputStream(index), true,
					scalePolicy, initialPosition,
					fManager.getRotationDegrees(index),
					_currentDisplayRegion)) {
				if (!_displayImageView.LoadImageFile( 
						fManager.getFile(index), true,
						scalePolicy, initialPosition,
						fManager.getRotationDegrees(index),
						_currentDisplayRegion)) {
					isRet = false;
				}			
			}
		}
			
		// On failure the view stays as it was and the top screen is not hidden. The toast includes
		// the index to help tell which entry failed.
		if (!isRet) {
			showToast(getString(R.string.toast_cannot_open) +
					" index:" + index, Toast.LENGTH_SHORT);
		} else {
			// 正常
			_displayImageView.setVisibility(View.VISIBLE);
			// トップスクリーンの隠蔽
			hideTopScreen();
			
			// ファイルのロード		
			if (_resHelper.isMemoryMode()) {
				// For a single image file the markers are loaded from that file's path and the
				// marker index restarts at 0. For other file types the marker index follows the
				// file index.
				if (getCurrentFileManager().getFileType() ==
						FileManagerBase.FileType.IMAGE) {
					// 画像の場合
					_markerMgr.loadLines(this,
							getCurrentFileManager().getFilePathAt(index));
					_markerMgr.setCurrentIndex(0);
				} else {
					// 画像以外の場合
					_markerMgr.setCurrentIndex(index);
				}
			}
		}
		return isRet;
	}
		
	/**
	 * 画像の表示を終了します
	 */
	public void closeDisplayImage() {
		MyLog.d(new Throwable(),"Close");
		
		_displayImageView.setVisibility(View.INVISIBLE);
	
		_fileManagerJ.clearFilePath();
		_fileManagerE.clearFilePath();
		
		// Both indices return to 0 because both file paths have been cleared. Opening the next
		// file then starts at its first entry.
		_indexJ = 0;
		_indexE = 0;
	
		// トップスクリーンの表示
		showTopScreen();
	}
	
	/**
	 * ポップアップを表示します
	 * @param barMessage 表示するメッセージ
	 * @param duration 表示時間
	 */
	public void showToast(String barMessage, int duration)
	{
		// An existing toast is reused and only its text changes, so the duration takes effect only
		// when the toast is first created.
		if (_toast != null) {
			_toast.setText(barMessage);
		} else {
			_toast = Toast.makeText(getBaseContext(), barMessage, duration);
		}
		_toast.show();		
	}
	
	/**
	 * ポップアップを表示します
	 * @param resId バーメッセージのリソースId
	 * @param duration 表示時間
	 */
	public void showToast(int resId, int duration)
	{
		showToast(getString(resId), duration);		
	}
	
	/**
	 * 現在の言語に対応した値を取得します。
	 * @param indexJ 日本語のときの値。
	 * @param indexE 英語のときの値。
	 * @return
	 */
	private int getCurrentIndex(int indexJ,int indexE)
	{
		// Any nonzero language picks the English value, which matches getCurrentIndex() and
		// getCurrentFileManager(), where only 0 means Japanese.
		return ((_currentLanguage != 0) ? indexE :
				indexJ);
	}
	
	/**
	 * 現在のインデックス値を取得します。
	 * @return
	 */
	private int getCurrentIndex()
	{
		return ((_currentLanguage == 0) ? _indexJ : _indexE);
	}
	
	/**
	 * 現在のファイルマネージャーを取得します。
	 * @return
	 */
	private FileManagerBase getCurrentFileManager()
	{
		return ((_currentLanguage == 0) ? _fileManagerJ :
					_fileManagerE);
	}
	
	/**
	 * 最大数のインデックスを取得します
	 * @return
	 */
	private int getMaxIndex()
	{
		return ((_currentLanguage == 0) ?
				_fileManagerJ.getFileNum() : _fileManagerE.getFileNum());
	}


	/**
	 * スリープタイマーをリセットします。
	 */
	private void resetSleepTimer()
	{
		// キータイムをリセットするためのダミーイベント
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN);
		dispatchKeyEvent(event);						
	}	
	
	/**
	 * Vibration and the sleep-timer reset happen only in the page-turning cases, before the page
	 * is changed.
	 */
	@Override
	public void onRotate(RotationManager.ROTATION_TYPE rotationType) {	

		// This setting only decides whether the next/previous toast appears. The page is turned
		// either way.
		boolean isDisplayResult = _resHelper.getBooleanFromSp(R.string.key_setup_acceleration_display_result,
				true);
		
		// The table maps each rotation type to a case number from 1 to 8. Cases 1, 4 and 5 and
		// cases 2, 3 and 6 are mirror groups: with direction1 the first group goes to the next
		// image and the second to the previous one, and direction2 swaps them. Any other direction
		// value only shows an error toast, and no page is turned.
		switch ($SWITCH_TABLE$jp$web5$ussy$managers$RotationManager$ROTATION_TYPE()[rotationType.ordinal()]){
		case 1:
		case 4:
		case 5:
			doVibrate();
			resetSleepTimer();
			if (_setupAccelerationDirection.equals(getString(R.string.val_acceleration_direction1))) {
				if (isDisplayResult) {
					showToast(R.string.bar_next, Toast.LENGTH_SHORT);
				}				
				displayNextImage(ANIMATION_KIND.SLIDE);
			} else if (_setupAccelerationDirection.equals(getString(R.string.val_acceleration_direction2))) {
				if (isDisplayResult) {
					showToast(R.string.bar_previous, Toast.LENGTH_SHORT);
				}
				displayPreviousImage(ANIMATION_KIND.SLIDE);
			} else {
				// エラー
				showToast(R.string.toast_error, Toast.LENGTH_SHORT);
			}
			break;
		case 2:
		case 3:
		case 6:
			doVibrate();
			resetSleepTimer();
			if (_setupAccelerationDirection.equals(getString(R.string.val_acceleration_direction1))) {
				if (isDisplayResult) {
					showToast(R.string.bar_previous, Toast.LENGTH_SHORT);
				}
				displayPreviousImage(ANIMATION_KIND.SLIDE);
			} else if (_setupAccelerationDirection.equals(getString(R.string.val_acceleration_direction2))) {
				if (isDisplayResult) {
					showToast(R.string.bar_next, Toast.LENGTH_SHORT);
				}
				displayNextImage(ANIMATION_KIND.SLIDE);
			} else {
				// エラー
				showToast(R.string.toast_error, Toast.LENGTH_SHORT);
			}
			break;
		// Case 7 shows the "acceleration not available" indicator while the device is moving, and
		// case 8 hides it again once the device is still. Neither case turns a page.
		case 7:
			// 移動開始
			MyLog.d(new Throwable(),"Moving");
			showAccelerationNg(true);				
			break;
		case 8:
			// 端末静止
			MyLog.d(new Throwable(),"Neutral");
			showAccelerationNg(false);				
			break;
		default:
			break;			
		}			
	}	
}
