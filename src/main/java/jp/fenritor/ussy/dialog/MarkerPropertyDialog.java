/*
 * Shows a dialog for editing a marker line's width, color and transparency, either for one
 * existing line or for the defaults applied to new lines. The constructor wires the layout's views
 * and listeners. onStart then loads values from MarkerManager and pushes them into the controls.
 * Control listeners keep _lineWidth, _color and _alpha in sync with the user's choices and repaint
 * a preview view. OK writes those fields back to MarkerManager and shared preferences, records the
 * outcome in _result, and closes the dialog.
 */
package jp.fenritor.ussy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.shviewer.R;

public class MarkerPropertyDialog extends Dialog implements
SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener, android.widget.CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	public interface onLineWidthDialogListener {
	}
	private onLineWidthDialogListener _listener;


	/**
	 * Width moves in steps of 5 from 5 to 100; the label shows width divided by this step.
	 */
	private final int _LINE_WIDTH_STEP = 5;
	private final int _LINE_WIDTH_MAX = 100;
	private Context _parent = null;

	private int _lineWidth;
	private int _color = Color.RED;
	private int _customColor = Color.BLACK;
	private int _alpha = 255;
	/**
	 * Alpha used when the transparency box is checked; 255 is the opaque value it toggles against.
	 */
	final int TRANSP_ALPHA = 40;
	
	/**
	 * Set only by onClick: true after OK, false after Cancel, so callers can read getResult once
	 * the dialog closes.
	 */
	private boolean _result = false;

	/**
	 * Read in onStart, so setEditMode and setEditMarkerPos must be called before the dialog is
	 * shown.
	 */
	private boolean _isEditMode = false;
	private int _editMarkerPos = 0;

	//for storages
	private MarkerManager _markerMgr;
	private ResourceHelper _resHelper;

	private View _viewLineCanvas;
	private SeekBar _seekBarLineWidth;
	private TextView _textLineWidth;
	private RadioGroup _rgroupColor;
	private RadioButton _radioColorR, _radioColorG, _radioColorB, _radioColorY, _radioColorCustom;
	private CheckBox _cboxTransp;
	private Button _btnOk, _btnCancel;

	public MarkerPropertyDialog(final Context context) {
		super(context);

		_parent = context;
		setContentView(R.layout.marker_property);
		setTitle(R.string.marker_edit_dialog_title);

		_markerMgr = MarkerManager.getInstance();
		_resHelper = ResourceHelper.getInstance();
		if(_resHelper == null){
			_resHelper = new ResourceHelper(_parent);
		}

		_viewLineCanvas = findViewById(R.id.msLineWidthCanvasView);
		_seekBarLineWidth = (SeekBar) findViewById(R.id.msLineWidthSeekBar);
		_textLineWidth = (TextView) findViewById(R.id.msLineWidthTextView);
		_rgroupColor = (RadioGroup) findViewById(R.id.msColorGroup);
		_radioColorR = (RadioButton) findViewById(R.id.msColorR);
		_radioColorG = (RadioButton) findViewById(R.id.msColorG);
		_radioColorB = (RadioButton) findViewById(R.id.msColorB);
		_radioColorY = (RadioButton) findViewById(R.id.msColorY);
		_radioColorCustom = (RadioButton) findViewById(R.id.msColorCustom);
		_cboxTransp = (CheckBox) findViewById(R.id.msTranspCheckBox);
		_btnOk = (Button) findViewById(R.id.msBtnOk);
		_btnCancel = (Button) findViewById(R.id.msBtnCancel);

		// The custom color persists across dialogs; it is written back under the same key on OK.
		_customColor = _resHelper.getIntFromSp(R.string.key_sp_marker_color_custom, Color.BLACK);
		_radioColorCustom.setBackgroundColor(_customColor);
		_radioColorCustom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The picker opens only when ResourceHelper reports the key as authed; otherwise a
				// product key message is shown instead.
				if(_resHelper.isKeyAuthed()){
					showColorPickerDialog();
				}
				else{
					DialogHelper.getInstance().showProductKeyMessage(R.string.dialog_product_key_custom_color);
				}
			}
		});

		// (100 - 5) / 5 gives a max of 19, so progress 0..19 maps through (progress + 1) * 5 to
		// widths 5..100.
		_seekBarLineWidth.setMax( (_LINE_WIDTH_MAX - _LINE_WIDTH_STEP) / _LINE_WIDTH_STEP);
		_seekBarLineWidth.setOnSeekBarChangeListener(this);
		_cboxTransp.setOnCheckedChangeListener(this);
		_rgroupColor.setOnCheckedChangeListener(this);
		_btnOk.setOnClickListener(this);
		_btnCancel.setOnClickListener(this);
	}

	public void setOnColorSelectorDialogListener(final onLineWidthDialogListener listener){
		_listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(new Throwable(), "onCreate");

		// Provisional preview color; onStart runs after onCreate and repaints with the color of
		// the line being edited.
		_viewLineCanvas.setBackgroundColor(_markerMgr.getColor());        
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Edit mode reads the line at _editMarkerPos; otherwise it reads the manager's current
		// defaults for new lines.
		if(_isEditMode){
			_color = _markerMgr.getColorAt(_editMarkerPos);
			_lineWidth = (int)_markerMgr.getWidthAt(_editMarkerPos);
			_alpha = _markerMgr.getAlphaAt(_editMarkerPos);
		}
		else{
			_color = _markerMgr.getColor();
			_lineWidth = (int) _markerMgr.getWidth();
			_alpha = _markerMgr.getAlpha();
		}

		_viewLineCanvas.setBackgroundColor(_color);

		//update the radio button
		if(_color == ResourceHelper.getInt(_parent, R.color.red)) 	    _radioColorR.setChecked(true);
		else if(_color == ResourceHelper.getInt(_parent, R.color.green))_radioColorG.setChecked(true);
		else if(_color == ResourceHelper.getInt(_parent, R.color.blue))_radioColorB.setChecked(true);
		else if(_color == ResourceHelper.getInt(_parent, R.color.yellow))_radioColorY.setChecked(true);
		else _radioColorCustom.setChecked(true);

		//update the transparent check box
		if(_alpha == TRANSP_ALPHA) _cboxTransp.setChecked(true);
		else _cboxTransp.setChecked(false);

		//update the line width
		setLineWidth(_lineWidth);
		// Inverse of the progress mapping: width 20 gives progress 3. When the progress changes,
		// onProgressChanged reruns setLineWidth with (progress + 1) * 5, so a width of 22 would
		// become 20.
		_seekBarLineWidth.setProgress( (_lineWidth / _LINE_WIDTH_STEP) - 1 );
	}

	/**
	 * Stores the width, shows it in step units (20 shows "4") and resizes the preview's height to
	 * width times the current zoom rate.
	 */
	private void setLineWidth(final int lineWidth){
		_lineWidth = lineWidth;
		_textLineWidth.setText(Integer.toString(lineWidth / _LINE_WIDTH_STEP));

		//draw the line
		float zoomRate = _markerMgr.getCurrentZoomRate();
		MyLog.i(new Throwable()," lineWidth * zoomRate =" + (int)(lineWidth * zoomRate) );
		
		int width = _viewLineCanvas.getLayoutParams().width;
		// Keeps the preview's existing width and sets its height in pixels, e.g. width 20 at zoom
		// 1.5 gives 30.
		_viewLineCanvas.setLayoutParams(new TableLayout.LayoutParams(width, (int)(lineWidth * zoomRate)));
	}

	public boolean getResult(){
		return _result;
	}

	public void setEditMode(final boolean isEditMode){
		_isEditMode = isEditMode;
	}

	public void setEditMarkerPos(final int pos){
		_editMarkerPos = pos;
	}

	//--- Seek Bar ---
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(seekBar == _seekBarLineWidth){
			setLineWidth( (progress + 1) * _LINE_WIDTH_STEP);
		}
	}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}


	//--- Button ---
	public void onClick(View v){
		if(v == _btnOk) {
			if(_isEditMode){
				// Editing changes only the chosen line; the other branch changes the defaults.
				// Both persist the manager's state through saveToSP.
				_markerMgr.editLine( _editMarkerPos, _lineWidth, _color, _alpha);
				_markerMgr.saveToSP(_parent);
			}
			else{
				_markerMgr.setWidth(_lineWidth);
				_markerMgr.setColor(_color);
				_markerMgr.setAlpha(_alpha);
				_markerMgr.saveToSP(_parent);
			}

			//save the custom color
			_resHelper.putToSp(R.string.key_sp_marker_color_custom, _customColor);
			_resHelper.commitSp();

			_result = true;
		}
		else {
			_result = false;	
		}
		// Cancel and OK both close the dialog this way; only _result tells them apart.
		cancel();
	}

	//--- CheckBox ---
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked == true) _alpha = TRANSP_ALPHA;
		else _alpha = 255;
	}

	//--- Radio Button ---
	public void onCheckedChanged(RadioGroup group, int checkedId){
		if(_radioColorR.isChecked()) 			_color = ResourceHelper.getInt(_parent, R.color.red);
		else if(_radioColorG.isChecked())	_color = ResourceHelper.getInt(_parent, R.color.green);
		else if(_radioColorB.isChecked())	_color = ResourceHelper.getInt(_parent, R.color.blue);
		else if(_radioColorY.isChecked())	_color = ResourceHelper.getInt(_parent, R.color.yellow);
		else if(_radioColorCustom.isChecked())return;

		_viewLineCanvas.setBackgroundColor(_color);
	}

	private void showColorPickerDialog(){
		ColorPickerDialog mColorPickerDialog = new ColorPickerDialog(_parent,
				new ColorPickerDialog.OnClickListener() {
			// Updates the custom color, makes it the active color, and repaints both the preview
			// and the custom radio button's background.
			public void onClickOk(int color) {
				MyLog.d("color = " + color);
				_customColor = color;
				_color = _customColor;
				_viewLineCanvas.setBackgroundColor(_color);
				_radioColorCustom.setBackgroundColor(_color);
			}
		},
		_customColor);
		mColorPickerDialog.show();
	}
}
