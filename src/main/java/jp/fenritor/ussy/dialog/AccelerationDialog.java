/*
 * Dialog that edits the acceleration settings kept in the app's SharedPreferences: an enable
 * switch, a type (azimuth, pitch or roll), one of two directions, a sensitivity in degrees and
 * three flags. The constructor sets the layout so that onCreate can find the widgets, register
 * itself as listener for the check box, radio groups, buttons and seek bar, and then load the
 * saved values through setValues. The widgets hold the edited state until OK, when saveValues
 * writes them back under the same keys, the registered listener is told, and the dialog is
 * cancelled; Cancel closes without saving.
 */
package jp.fenritor.ussy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.shviewer.R;

public class AccelerationDialog extends Dialog implements
	CompoundButton.OnCheckedChangeListener,
	RadioGroup.OnCheckedChangeListener,
	View.OnClickListener,
	SeekBar.OnSeekBarChangeListener {

	// 表示
	private CheckBox _cboxEnable;
	private RadioGroup _rgroupType;
		private RadioButton _radioAzimuth;
		private RadioButton _radioPitch;
		private RadioButton _radioRoll;
	private RadioGroup _rgroupDirection;
		private RadioButton _radioDirection1;
		private RadioButton _radioDirection2;
	private SeekBar _seekBarSensitivity;
	private TextView _textSensitivity;
	private CheckBox _cboxPrevious;
	private CheckBox _cboxDisplay;
	private CheckBox _cboxDisplayResult;
	private Button _btnOk;
	private Button _btnCancel;

	/**
	 * Shown over the settings while the enable box is unchecked and hidden while it is checked;
	 * invisibleContents switches it.
	 */
	private View _disablePanel;		// 無効時に設定項目を覆うパネル

	/**
	 * Callback for the OK button; it runs after the values are saved, so an implementation can
	 * read the new settings from the preferences.
	 */
	public static interface onAccelerationDialogListener {
		public abstract void onClickAccelerationOK();
    }
    private onAccelerationDialogListener _listener;
	public void setOnAccelerationDialogListener(onAccelerationDialogListener listener) {
		_listener = listener;
	}

	/**
	 * Sensitivity runs from _START_VAL to _MAX_VAL degrees while the seek bar runs from 0, so its
	 * max is 40 and every read or write shifts by 10: 30° is progress 20.
	 */
	private final int _START_VAL = 10;
	private final int _MAX_VAL = 50;

	private Context _parent;
	public AccelerationDialog(Context context) {
		super(context);
		_parent = context;

		setContentView(R.layout.acceleration_panel);
	}

	/**
	 * True only between the start and end of a touch drag on the seek bar; onProgressChanged uses
	 * it so the label follows the thumb only while the user drags.
	 */
	private boolean _seekBarDruggingFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        MyLog.d(new Throwable(), "onCreate");

        // 画面の要素を取得
        _cboxEnable = (CheckBox)findViewById(R.id.ac_checkBoxEnable);

    	_rgroupType = (RadioGroup)findViewById(R.id.ac_rgroupType);
    	_radioAzimuth = (RadioButton)findViewById(R.id.ac_radioAzimuth);
    	_radioPitch = (RadioButton)findViewById(R.id.ac_radioPitch);
    	_radioRoll = (RadioButton)findViewById(R.id.ac_radioRoll);
    	_rgroupDirection = (RadioGroup)findViewById(R.id.ac_rgroupDirection);
    	_radioDirection1 = (RadioButton)findViewById(R.id.ac_direction1);
    	_radioDirection2 = (RadioButton)findViewById(R.id.ac_direction2);
    	_cboxPrevious = (CheckBox)findViewById(R.id.ac_checkBoxPrevious);
    	_seekBarSensitivity = (SeekBar)findViewById(R.id.ac_barSensitivity);
    	_textSensitivity = (TextView)findViewById(R.id.ac_textSensitivity);


    	_btnOk = (Button)findViewById(R.id.ac_btnOk);
    	_btnCancel = (Button)findViewById(R.id.ac_btnCancel);
    	_disablePanel = findViewById(R.id.ac_disablePanel);
    	_cboxDisplay = (CheckBox)findViewById(R.id.ac_checkBoxDisplay);
    	_cboxDisplayResult = (CheckBox)findViewById(R.id.ac_checkBoxDisplayResult);

    	// Gives the bar the 0 to 40 range that the shifted sensitivity values fill.
    	_seekBarSensitivity.setMax(_MAX_VAL-_START_VAL);

    	// 各種コントローラーにイベントリスナを設定します
    	_cboxEnable.setOnCheckedChangeListener(this);
        _rgroupType.setOnCheckedChangeListener(this);
        _rgroupDirection.setOnCheckedChangeListener(this);
        _btnOk.setOnClickListener(this);
        _btnCancel.setOnClickListener(this);
        _seekBarSensitivity.setOnSeekBarChangeListener(this);

        // 保存されている設定を反映させる
		setValues();
	}

    /**
     * Loads each setting, with its default when absent: disabled, 30°, no type or direction, and
     * the three flags on. Listeners are already set when onCreate calls this, so a change to the
     * enable box also fires onCheckedChanged, which applies the same panel state again.
     */
    private void setValues() {

    	// 保存値を取得
        SharedPreferences sp = _parent.getSharedPreferences(ResourceHelper.getSPKey(_parent),Context.MODE_PRIVATE);

        // 無効/有効
        setEnable( ResourceHelper.getBooleanFromSp(_parent,sp,R.string.key_setup_acceleration_enable,false) );
        // 感度
        setSensitivity( ResourceHelper.getIntFromSp(_parent,sp,R.string.key_setup_acceleration_th,30));

        // 加速度種別
        setType(ResourceHelper.getStringFromSp(_parent,sp,R.string.key_setup_acceleration_type,""));
        // 加速度方向
        setDirection(ResourceHelper.getStringFromSp(_parent,sp,R.string.key_setup_acceleration_direction,""));
        // 前の画像へ移動させる
        setEnablePrevious( ResourceHelper.getBooleanFromSp(_parent,sp,R.string.key_setup_acceleration_previous,true) );
        // アイコンを表示
        setDisplayIcon( ResourceHelper.getBooleanFromSp(_parent,sp,R.string.key_setup_acceleration_display,true) );
        // アイコンを表示（リゾルト）
        setDisplayResult( ResourceHelper.getBooleanFromSp(_parent,sp,R.string.key_setup_acceleration_display_result,true));
    }

    /**
     * 設定値を保存する
     */
    private void saveValues() {
    	// 保存値を取得
        SharedPreferences sp = _parent.getSharedPreferences(ResourceHelper.getSPKey(_parent),Context.MODE_PRIVATE);
        // Each value is saved under the same key setValues reads, so saved values come back on the
        // next load.
        SharedPreferences.Editor editor = sp.edit();

    	editor.putBoolean( _parent.getString(R.string.key_setup_acceleration_enable), getEnable() );
    	editor.putBoolean( _parent.getString(R.string.key_setup_acceleration_previous), getEnablePrevious() );
    	editor.putBoolean( _parent.getString(R.string.key_setup_acceleration_display), getDisplayIcon() );
    	editor.putBoolean( _parent.getString(R.string.key_setup_acceleration_display_result), getDisplayResult());
    	editor.putInt( _parent.getString(R.string.key_setup_acceleration_th), getSensitivity());

    	editor.putString( _parent.getString(R.string.key_setup_acceleration_type), getType() );
    	editor.putString( _parent.getString(R.string.key_setup_acceleration_direction), getDirection() );

    	// commit writes before returning, so the listener called after saveValues sees the new
    	// values.
    	editor.commit();
    }

    /**
     * メインコンテンツの無効/有効を切り替える
     * off - 無効
     * on - 有効
     */
    private void invisibleContents(boolean isEnable) {
    	// isEnable true hides the covering panel so the settings can be used; false shows it over
    	// them.
    	if( isEnable ) _disablePanel.setVisibility(View.INVISIBLE);
    	else _disablePanel.setVisibility(View.VISIBLE);
    }

    // UIの設定/取得用メソッド
    private void setEnable(boolean isEnable) {
    	_cboxEnable.setChecked(isEnable);
    	invisibleContents(isEnable);
    }
    private boolean getEnable() {
    	return _cboxEnable.isChecked();
    }

    private void setEnablePrevious(boolean isEnable) {
    	_cboxPrevious.setChecked(isEnable);
	}
    private boolean getEnablePrevious() {
    	return _cboxPrevious.isChecked();
    }

    private void setDisplayIcon(boolean isEnable) {
    	_cboxDisplay.setChecked(isEnable);
	}
    private boolean getDisplayIcon() {
    	return _cboxDisplay.isChecked();
    }

    private void setDisplayResult(boolean isEnable) {
    	_cboxDisplayResult.setChecked(isEnable);
	}
    private boolean getDisplayResult() {
    	return _cboxDisplayResult.isChecked();
    }

	/**
	 * Writes both the bar and its label, since onProgressChanged only updates the label during a
	 * drag and so leaves it alone for this programmatic change.
	 */
	private void setSensitivity(int sensitivity) {
		_seekBarSensitivity.setProgress(sensitivity - _START_VAL);	// プログレスは0からなので開始値を引く
		_textSensitivity.setText( String.valueOf(sensitivity) + "°");
	}
	private int getSensitivity() {
		// Undoes the shift from setSensitivity: progress 0 reads as 10 and progress 40 as 50.
		return _seekBarSensitivity.getProgress() + _START_VAL;
	}

    /**
     * Matches the stored string against the three type values; any other string, including the ""
     * default, checks no button here and leaves the layout's state.
     */
    private void setType(String type) {
    	if( type.equals(ResourceHelper.getString(_parent, R.string.val_acceleration_type_azimuth))) {
    		_radioAzimuth.setChecked(true);
		}
    	else if( type.equals(ResourceHelper.getString(_parent, R.string.val_acceleration_type_pitch))) {
    		_radioPitch.setChecked(true);
    	}
    	else if( type.equals(ResourceHelper.getString(_parent, R.string.val_acceleration_type_roll))) {
    		_radioRoll.setChecked(true);
    	}
    }
    private String getType() {

    	// Returns "" when no type button is checked, which setType later reads back as no choice.
    	return _radioAzimuth.isChecked() ? ResourceHelper.getString(_parent, R.string.val_acceleration_type_azimuth) :
    		_radioPitch.isChecked() ? ResourceHelper.getString(_parent, R.string.val_acceleration_type_pitch) :
    		_radioRoll.isChecked() ? ResourceHelper.getString(_parent, R.string.val_acceleration_type_roll) :
    		"";
    }

    private void setDirection(String direction) {
    	if( direction.equals(ResourceHelper.getString(_parent, R.string.val_acceleration_direction1))) {
    		_radioDirection1.setChecked(true);
    	}
    	else if( direction.equals(ResourceHelper.getString(_parent, R.string.val_acceleration_direction2))) {
    		_radioDirection2.setChecked(true);
    	}
    }
    private String getDirection() {

    	// With direction1 unchecked this returns direction2 even if neither button is checked, so
    	// a missing direction is saved as direction2.
    	return _radioDirection1.isChecked() ? ResourceHelper.getString(_parent, R.string.val_acceleration_direction1) :
    		ResourceHelper.getString(_parent, R.string.val_acceleration_direction2);
    }

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// CheckBoxが変更された時に呼び出されます
    	MyLog.d(new Throwable(), "onCheckedChanged");
    	if( buttonView == _cboxEnable ) {
			MyLog.d(new Throwable(), "_cboxEnable " + isChecked);
    		// ポップアップの無効/有効を切り替える
    		invisibleContents(isChecked);
    	}

	}

	/**
	 * Radio choices need no immediate action; getType and getDirection read them when OK is
	 * pressed.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// RadioButtonが変更された時に呼び出されます

	}

	@Override
	public void onClick(View v) {
		// クリックされた時に呼び出されます
		if( v == _btnOk ) {
        	MyLog.d(new Throwable(), "OK");
        	saveValues();		// 値を設定する
    		// A listener must have been set with setOnAccelerationDialogListener before OK is
    		// pressed, since it is called here directly.
    		_listener.onClickAccelerationOK();
        	cancel();			// ポップアップを終了させる
		}
		else if( v == _btnCancel ) {
			MyLog.d(new Throwable(), "Cancel");
        	// Cancel closes without saveValues, so edits made since loading are not written.
        	cancel();			// ポップアップを終了させる
		}
		}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes made without a touch drag, such as the setProgress from setSensitivity, skip
		// this, so the label keeps the value setSensitivity wrote.
		if( _seekBarDruggingFlag ) {
			_textSensitivity.setText(String.valueOf(progress + _START_VAL) + "°");
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		_seekBarDruggingFlag = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		_seekBarDruggingFlag = false;
	}

}
