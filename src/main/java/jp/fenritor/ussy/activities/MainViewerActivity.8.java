package jp.fenritor.ussy.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.AccelerationDialog;
import jp.fenritor.ussy.dialog.BookMarkSelectorDialog;
import jp.fenritor.ussy.dialog.FileSelectorDialog;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.RotationManager;
import jp.fenritor.ussy.shviewer.R;
import jp.fenritor.ussy.views.MarkerControllerView;

/**
 * Viewer screen that wires the page-jump dialog, the acceleration settings and icon, the top
 * screen, and the one-time preference setup and migration.
 */
public class MainViewerActivity extends Activity implements
	AccelerationDialog.onAccelerationDialogListener,
	FileSelectorDialog.onFileSelectorListener,
	BookMarkSelectorDialog.onBookMarkSelectorListener,
	View.OnTouchListener,
	RotationManager.onRotationListener,
	MarkerControllerView.onMarkerControllerListener,
	View.OnClickListener
{
	ResourceHelper _resHelper;
	private RotationManager _rotationManager;

	Dialog _pageSelectDialog;
	EditText _pageSelectEditText;
	SeekBar _pageSelectSeekBar;
	boolean _seekBarDruggingFlag;
	AccelerationDialog _accelerationDialog;

	// 加速度関連
	private ImageView _imageAccelerationIcon;
	private boolean _setupAccelerationEnable;
	private boolean _setupAccelerationDisplay;
	private String _setupAccelerationDirection;

	private static View _topScreenView;
	boolean _isTopScreenFlag;

	private void showPageSelectDialog()
	{
		_pageSelectDialog = new Dialog(this);
		_pageSelectDialog.setContentView(R.layout.page_select);
		_pageSelectDialog.setTitle(R.string.option_menu_page_jump);

		// EditText
		_pageSelectEditText = (EditText) _pageSelectDialog
				.findViewById(R.id.pageNumEditText);
		_pageSelectEditText.setText(getCurrentIndex() + "");
		// The listener is added after the initial setText, so that text does not push a value into
		// the seek bar before it has been looked up.
		_pageSelectEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 変換は不要
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// 変換は不要
			}

			@Override
			public void afterTextChanged(Editable s) {
				int num = 0;
				Editable edit = _pageSelectEditText.getText();
				// Empty or null text is treated as page 0. Any other text must parse as an int.
				if ((edit != null) && (edit.toString().length() > 0)) {
					num = Integer.parseInt(edit.toString());
				}
				_pageSelectSeekBar.setProgress(num);
			}
		});

		// SeekBar
		_pageSelectSeekBar = (SeekBar) _pageSelectDialog
				.findViewById(R.id.pageNumSeekBar);
		// The max must be set before the progress, because SeekBar clamps the progress to its
		// current max (100 by default).
		_pageSelectSeekBar.setMax(getMaxIndex());
		_pageSelectSeekBar.setProgress(getCurrentIndex());
		_pageSelectSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						MyLog.v(new Throwable(), String.valueOf(seekBar.getProgress()));
						_seekBarDruggingFlag = false;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						MyLog.v(new Throwable(), String.valueOf(seekBar.getProgress()));
						_seekBarDruggingFlag = true;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						MyLog.v(new Throwable(), progress + ", " + fromUser);
						// Text is copied only while the user drags. A setProgress call from
						// afterTextChanged also lands here, and writing the text back would start
						// the text and seek bar updating each other.
						if (_seekBarDruggingFlag) {
							_pageSelectEditText.setText(progress + "");
						}

					}
				});

		// btnOk
		_pageSelectDialog.findViewById(R.id.btnOk).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The page is read from the seek bar, not the text, so typed numbers above
						// the max have already been clamped to it.
						int index = _pageSelectSeekBar.getProgress();
						displayAt(index);
						_pageSelectDialog.dismiss();
					}
				});

		// btnCancel
		_pageSelectDialog.findViewById(R.id.btnCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						_pageSelectDialog.dismiss();
					}
				});

		_pageSelectDialog.show();
	}

	private void showAccelerationDialog()
	{
		_accelerationDialog = new AccelerationDialog(this);
		_accelerationDialog.setContentView(R.layout.acceleration_panel);
		_accelerationDialog.setTitle(R.string.ac_panel_title);
		_accelerationDialog.setOnAccelerationDialogListener(this);
		_accelerationDialog.show();
	}

	/**
	 * Shows the NG icon whenever acceleration is enabled and isNg is true, even when the display
	 * setting is off. The OK icon needs the display setting too.
	 */
	private void showAccelerationNg(boolean isNg)
	{
		// 加速度有効の場合だけ表示切り替えする
		if (_imageAccelerationIcon != null) {
			if (_setupAccelerationEnable) {
				// アイコンを手前に持ってくる
				_imageAccelerationIcon.bringToFront();
				
				if (isNg) {
					// 今加速度が邪魔をしている
					_imageAccelerationIcon.setImageResource(R.drawable.ic_acceleration_ng);
					_imageAccelerationIcon.setVisibility(View.VISIBLE);
				} else {
					// 今は加速度をあまり使っていない
					if (_setupAccelerationDisplay) {
						// 加速度表示する設定
						_imageAccelerationIcon.setImageResource(R.drawable.ic_acceleration_ok);
						_imageAccelerationIcon.setVisibility(View.VISIBLE);
					} else {
						// 加速度表示しない設定
						_imageAccelerationIcon.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// 今は加速度無効
				_imageAccelerationIcon.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void updateAccelerationSettings()
	{
		// SharedPreferencesからアクセラレーションの設定を取得
		int sensitivity = _resHelper.getIntFromSp(
				R.string.key_setup_acceleration_th, 30);
		String type = _resHelper.getStringFromSp(
				R.string.key_setup_acceleration_type,
				getString(R.string.val_acceleration_type_roll));
		_setupAccelerationDirection = _resHelper.getStringFromSp(
				R.string.key_setup_acceleration_direction,
				getString(R.string.val_acceleration_direction1));
		_setupAccelerationEnable = _resHelper.getBooleanFromSp(
				R.string.key_setup_acceleration_enable, false);
		_setupAccelerationDisplay = _resHelper.getBooleanFromSp(
				R.string.key_setup_acceleration_display, false);

		// 取得した値を表示する
		MyLog.d(this, "[Acceleration]enable: " + _setupAccelerationEnable);
		MyLog.d(this, "[Acceleration]direction: " + _setupAccelerationDirection);
		MyLog.d(this, "[Acceleration]type: " + type);
		MyLog.d(this, "[Acceleration]sensitivity: " + sensitivity);
		MyLog.d(this, "[Acceleration]display: " + _setupAccelerationDisplay);

		// 加速度有効？
		if (_setupAccelerationEnable) {
			_rotationManager.start();
		} else {
			_rotationManager.stop();
		}
		// コールバック設定
		_rotationManager.disableCallbackAzimuth();
		_rotationManager.disableCallbackPitch();
		_rotationManager.disableCallbackRoll();
		// Every axis callback is disabled first, so at most one axis stays active. A type matching
		// none of the three leaves all of them off.
		if (type.equals(getString(R.string.val_acceleration_type_azimuth))) {
			// The threshold band is symmetric around zero. For example, the default sensitivity of
			// 30 gives the range -30 to 30.
			_rotationManager.setCallbackAzimuth(sensitivity * -1, sensitivity);
		} else if (type
				.equals(getString(R.string.val_acceleration_type_pitch))) {
			_rotationManager.setCallbackPitch(sensitivity * -1, sensitivity);
		} else if (type.equals(getString(R.string.val_acceleration_type_roll))) {
			_rotationManager.setCallbackRoll(sensitivity * -1, sensitivity);
		}
	}

	private void showTopScreen()
	{
		/* チュートリアル中であればチュートリアルを終了する */
		if (isTutorial() || isDownload()) {
			endTutorial();
		}

		// 設定を取得
		Boolean isChecked = _resHelper.getBooleanFromSp(R.string.key_sp_top_screen_cbox, true);
		CheckBox cboxNextTime = (CheckBox) findViewById(R.id.top_cbox_next_time);
		cboxNextTime.setChecked(isChecked);

		// 加速度を一時停止する
		_rotationManager.pause(true);

		_topScreenView.setVisibility(View.VISIBLE);
		_isTopScreenFlag = true;
	}

	private void hideTopScreen()
	{
		/* 設定を更新 */
		CheckBox cboxNextTime = (CheckBox) findViewById(R.id.top_cbox_next_time);
		// check box の状態を保持する
		Boolean isChecked = cboxNextTime.isChecked();
		// Saves the checkbox state when the screen is hidden, so showTopScreen restores it next
		// time.
		_resHelper.putToSp(R.string.key_sp_top_screen_cbox, isChecked.booleanValue());
		_resHelper.commitSp();

		// 加速度再開
		_rotationManager.pause(false);

		_topScreenView.setVisibility(View.INVISIBLE);
		_isTopScreenFlag = false;
	}

	private boolean isTopScreen()
	{
		return _isTopScreenFlag;
	}

	/** 古い設定値を新しい形式の sp 値に変換する. */
	private void convertSettingValue()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		// The version is stamped as 1 in both branches, so the conversion runs at most once.
		// Installs without a stored scroll direction are only stamped, with nothing converted.
		if (sp.getInt(getString(R.string.key_sp_setting_version), -1) != 1) {
			// settings version が上がっていないと処理しない。
			editor.putInt(getString(R.string.key_sp_setting_version), 1);
	
			if (!sp.contains(getString(R.string.key_setup_scroll_direction))) {
				// スクロール向き が設定されていなければ、convertも何もしない
				editor.commit();
			} else {
				MyLog.w(new Throwable(), "start convertSettingValue");
				// Each old boolean is converted only if it was stored. The fallbacks (true, true,
				// false) are never used here because contains() was checked first. The old keys
				// are left in place.
				if (sp.contains("key_setup_page_slider_enable")) {
					if (sp.getBoolean("key_setup_page_slider_enable", true)) {
						// 有効のときはフリック
						editor.putString(getString(R.string.key_setup_slider_b), getString(R.string.val_slider_flip));
					} else {
						editor.putString(getString(R.string.key_setup_slider_b), getString(R.string.val_slider_not_use));
					}
				}
				// RIGHT
				if (sp.contains("key_setup_zoom_slider_r_enable")) {
					if (sp.getBoolean("key_setup_zoom_slider_r_enable", true)) {
						// 有効のときはズーム
						editor.putString(getString(R.string.key_setup_slider_r), getString(R.string.val_slider_zoom));
					} else {
						editor.putString(getString(R.string.key_setup_slider_r), getString(R.string.val_slider_not_use));
					}
				}
				// LEFT
				if (sp.contains("key_setup_zoom_slider_l_enable")) {
					if (sp.getBoolean("key_setup_zoom_slider_l_enable", false)) {
						// 有効のときはズーム
						editor.putString(getString(R.string.key_setup_slider_l), getString(R.string.val_slider_zoom));
					} else {
						editor.putString(getString(R.string.key_setup_slider_l), getString(R.string.val_slider_not_use));
					}
				}
				editor.commit();
			}
		}
	}

	private void setInitialSettingValues()
	{
		MyLog.d(new Throwable(), "setInitialSettingValues : " + _resHelper.getStringFromSpForSettings(R.string.key_setup_scroll_direction, ""));

		// The settings are committed before the done flag is set. If the process stops between the
		// two commits, all defaults are written again on the next run.
		if (!_resHelper.getBooleanFromSp(R.string.key_sp_initial_setting, false)) {
			/* まだ初期設定をしていない */
			MyLog.i(new Throwable(), "Start Initial setting !!!!!!!!");

			_resHelper.putToSpForSettings(R.string.key_setup_slider_b,
					getString(R.string.val_slider_flip));
			_resHelper.putToSpForSettings(R.string.key_setup_slider_b_display,
					getString(R.string.val_visible));

			// Memory mode changes several defaults: right slider, page buttons, sensitivity,
			// flick, initial position and navigator.
			if (_resHelper.isMemoryMode()) {
				// memoryMode
				_resHelper.putToSpForSettings(
						R.string.key_setup_slider_r,
						getString(R.string.val_slider_scroll));
			} else {
				// memoryMode 以外
				_resHelper.putToSpForSettings(R.string.key_setup_slider_r,
						getString(R.string.val_slider_zoom));
			}
			_resHelper.putToSpForSettings(R.string.key_setup_slider_r_display,
					getString(R.string.val_visible));

			_resHelper.putToSpForSettings(R.string.key_setup_slider_l,
					getString(R.string.val_slider_zoom));
			_resHelper.putToSpForSettings(R.string.key_setup_slider_l_display,
					getString(R.string.val_visible));

			if (_resHelper.isMemoryMode()) {
				_resHelper.putToSpForSettings(R.string.key_setup_page_btn_enable, false);
			} else {
				_resHelper.putToSpForSettings(R.string.key_setup_page_btn_enable, true);
			}

			_resHelper.putToSpForSettings(R.string.key_setup_page_btn_display, getString(R.string.val_visible));
			_resHelper.putToSpForSettings(R.string.key_setup_page_btn_show_hint, true);

			if (_resHelper.isMemoryMode()) {
				// メモリーモードは normal
				_resHelper.putToSpForSettings(R.string.key_setup_move_sensitivity, getString(R.string.val_sensitivity_normal));
			} else {
				// メモリーモード以外は high
				_resHelper.putToSpForSettings(R.string.key_setup_move_sensitivity, getString(R.string.val_sensitivity_high));
			}

			_resHelper.putToSpForSettings(R.string.key_setup_cont_scroll, false);

			// メモリーモードはtrue / それ以外はfalse
			if (_resHelper.isMemoryMode()) {
				_resHelper.putToSpForSettings(R.string.key_setup_flick_page, true);
			} else {
				_resHelper.putToSpForSettings(R.string.key_setup_flick_page, false);
			}
			_resHelper.putToSpForSettings(R.string.key_setup_spread, getString(R.string.val_spread_off));
			_resHelper.putToSpForSettings(R.string.key_setup_adjust_mode, getString(R.string.val_adjust_width));
			if (_resHelper.isMemoryMode()) {
				// メモリーモードは top_left
				_resHelper.putToSpForSettings(R.string.key_setup_initial_position,
						getString(R.string.val_initial_position_top_left));
			} else {
				_resHelper.putToSpForSettings(R.string.key_setup_initial_position,
						getString(R.string.val_initial_position_top_right));
			}
			_resHelper.putToSpForSettings(R.string.key_setup_vibration, true);
			_resHelper.putToSpForSettings(R.string.key_setup_safe_mode, false);
			_resHelper.putToSpForSettings(R.string.key_setup_animation, true);
			_resHelper.putToSpForSettings(R.string.key_setup_acceleration_display, true);
			_resHelper.putToSpForSettings(R.string.key_setup_move_restriction, false);
			_resHelper.putToSpForSettings(R.string.key_setup_control_volume_button,
					getString(R.string.val_volume_button_page));
			// 「スクロールの向き」の左右
			_resHelper.putToSpForSettings(R.string.key_setup_scroll_direction, getString(R.string.val_direction_right));
			// ステータスバー
			_resHelper.putToSpForSettings(R.string.key_setup_status_bar, false);

			// NAVIGATOR ENABLE は memoryMode の時のみ
			if (_resHelper.isMemoryMode()) {
				_resHelper.putToSpForSettings(
						R.string.key_setup_navigator_enable, true);
			}

			// Commit
			_resHelper.commitSpForSettings();

			/* 初期設定完了 */
			_resHelper.putToSp(R.string.key_sp_initial_setting, true);
			_resHelper.commitSp();
		}
	}

}
