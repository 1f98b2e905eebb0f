/*
 * A marker toolbar view that switches the host screen between three exclusive editing modes
 * (drawing lines, copying the last line, deleting lines) and shows a hint line for the current
 * mode or a pressed button. The host must call init, set the listener, then call setEnable(true)
 * to attach button listeners, and forward screen touches to the onTouchEvent method that matches
 * the active mode. The MarkerManager singleton holds the lines and answer counts. This view sends
 * it points and commands, and gets score changes back through onScoreChanged. Each mode entry and
 * exit is reported to the host as a start/end pair, and scoring mode is kept in shared
 * preferences.
 */
package jp.fenritor.ussy.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.fenritor.ussy.activities.MarkerSettingsActivity;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.MarkerPropertyDialog;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.shviewer.R;

public class MarkerControllerView extends LinearLayout implements
		View.OnClickListener, View.OnTouchListener, MarkerManager.onMarkerManagerListener,
		DialogInterface.OnDismissListener {
	/**
	 * Callbacks to the host. Marking, copy and delete modes all report entry through
	 * onClickMarkerStart and exit through onClickMarkerEnd.
	 */
	public interface onMarkerControllerListener {
		public void onClickMarkerStart();

		public void onClickMarkerEnd();

		public void onClickSaveScoringHistory(int none, int ok, int ng, int score);

		public void onClickShowScoringHistoryThisPage();
		
		public void onClickShowScoringHistoryAll();
	};

	/**
	 * Used without a null check when a mode starts or ends, so it must be set before the user can
	 * press a button.
	 */
	private onMarkerControllerListener _listener;
	private ResourceHelper _resHelper;
	private DialogHelper _dialogHelper;

	// control buttons
	private ImageButton _btnColor;
	private ImageButton _btnEnable;
	private ImageButton _btnDelete;
	private ImageButton _btnLineCopy;
	private ImageButton _btnSetup;
	private ImageButton _btnHideAll;
	private ImageButton _btnScoring;
	private ImageButton _btnSave;
	private Button _btnScoreReset;

	private TextView _textView;
	private TextView _textScoreInfo;
	private RelativeLayout _layoutScoreInfo;

	private Activity _parent;

	private boolean _isMarkingMode = false;
	private MarkerManager _markerMgr;
	/**
	 * True between the release that places a line's start point and the release that completes the
	 * line.
	 */
	private boolean _isMarkerDrawing = false;

	private boolean _isCopyMode = false;
	private boolean _isDeleteMode = false;
	private boolean _isScoringMode = false;

	MarkerPropertyDialog _markerPropertyDialog;

	private int _lineColor;

	public MarkerControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The button lookups below go through the activity, so they find these views only once this
	 * view is part of the activity's layout. The end methods run by startScoringMode or
	 * endScoringMode act only when their mode flag is set, so init never calls the listener.
	 */
	public void init(Activity activity) {
		_parent = activity;
		_resHelper = ResourceHelper.getInstance();
		_dialogHelper = new DialogHelper(activity);

		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		layoutInflater.inflate(R.layout.marker_controller, this);

		_markerMgr = MarkerManager.getInstance();
		_markerMgr.setOnMarkerControllerListener(this);

		_btnEnable = (ImageButton) _parent
				.findViewById(R.id.btn_marker_enable);
		_btnDelete = (ImageButton) _parent
				.findViewById(R.id.btn_marker_delete);
		_btnLineCopy = (ImageButton) _parent.findViewById(R.id.btn_marker_copy);
		_btnColor = (ImageButton) _parent.findViewById(R.id.btn_marker_color);
		_btnSetup = (ImageButton) _parent.findViewById(R.id.btn_marker_setup);
		_btnHideAll = (ImageButton) _parent.findViewById(R.id.btn_marker_hide_all);
		_btnScoring = (ImageButton) _parent.findViewById(R.id.btn_marker_score);
		_btnSave = (ImageButton) _parent.findViewById(R.id.btn_marker_save);
		_textScoreInfo = (TextView) _parent.findViewById(R.id.text_marker_score);
		_layoutScoreInfo = (RelativeLayout) _parent.findViewById(R.id.layout_marker_score);

		_textView = (TextView) _parent.findViewById(R.id.markerControllerTextView);
		setText(false, 0);
		
		// Scoring mode defaults to on when no preference is stored.
		boolean isScoringMode = _resHelper.getBooleanFromSp(R.string.key_sp_scoring_mode,
			true);
		if (isScoringMode) {
			startScoringMode();
		} else {
			endScoringMode();
		}
	}

	public void setOnMarkerControllerListener(onMarkerControllerListener l) {
		_listener = l;
	}

	/**
	 * Setting a listener replaces the previous one, so calling this again from setEnable(true)
	 * does not stack handlers.
	 */
	public void setClickListeners() {
		_btnEnable.setOnClickListener(this);
		_btnDelete.setOnClickListener(this);
		_btnLineCopy.setOnClickListener(this);
		_btnColor.setOnClickListener(this);
		_btnSetup.setOnClickListener(this);
		_btnHideAll.setOnClickListener(this);
		_btnScoring.setOnClickListener(this);
		_btnSave.setOnClickListener(this);
		
		_btnEnable.setOnTouchListener(this);
		_btnDelete.setOnTouchListener(this);
		_btnLineCopy.setOnTouchListener(this);
		_btnColor.setOnTouchListener(this);
		_btnSetup.setOnTouchListener(this);
		_btnHideAll.setOnTouchListener(this);
		_btnScoring.setOnTouchListener(this);
		_btnSave.setOnTouchListener(this);
	}

	/**
	 * Silently does nothing before init has supplied the activity and score view.
	 */
	private void setScoreInfo(int none, int ok, int ng) {
		if (_parent == null || _textScoreInfo == null) return;

		int score = getScore(none, ok, ng);
		String scoreStr = _parent.getString(R.string.marker_score_info, none,
			ok, ng, score);
		_textScoreInfo.setText(Html.fromHtml(scoreStr));
	}

	/**
	 * Percentage of OK answers, truncated by integer division: none=1, ok=2, ng=1 gives 200/4 =
	 * 50, and ok=1 of 3 gives 33. An empty total returns 0 instead of dividing by zero.
	 */
	private int getScore(int none, int ok, int ng) {
		return (none + ok + ng == 0) ? 0 : ok * 100 / (none + ok + ng);
	}

	/**
	 * Clears the temporary flag so a later revertText cannot overwrite this persistent state with
	 * an older saved hint.
	 */
	public void setText(boolean isDisplay, int resId) {
		_isTemp = false;
		if (isDisplay) {
			_textView.setVisibility(View.VISIBLE);
			_textView.setText(resId);
		} else {
			_textView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Visibility and text saved by setTextTemp, restored by revertText while _isTemp is set.
	 */
	private CharSequence _tmpStr;
	private int _tmpVisible;
	boolean _isTemp = false;
	/**
	 * Shows a button's description while it is held down, keeping the persistent hint so it can be
	 * put back.
	 */
	public void setTextTemp(int resId) {
		_isTemp = true;
		_tmpVisible = _textView.getVisibility();
		_tmpStr = _textView.getText();

		_textView.setVisibility(View.VISIBLE);
		_textView.setText(resId);
	}
	
	public void revertText() {
		if (_isTemp) {
			_textView.setVisibility(_tmpVisible);
			_textView.setText(_tmpStr);
		}
	}

	/**
	 * Buttons are told apart by identity. Setup and Hide All leave any editing mode before opening
	 * their screens, and the mode buttons toggle their own mode.
	 */
	public void onClick(View v) {
	    if (v == _btnEnable) {
	    	MyLog.d(new Throwable(), "Enable");
	    	if (_isMarkingMode) {
	    		endMarkingMode();
	    	} else {
	    		startMarkingMode();
	    	}
	    } else if (v == _btnLineCopy) {
	    	MyLog.d(new Throwable(), "LineCopy");
	    	if (_isCopyMode) {
	    		endCopyMode();
	    	} else {
	    		startCopyMode();
	    	}
	    } else if (v == _btnDelete) {
	    	MyLog.d(new Throwable(), "Delete");
	    	if (_isDeleteMode) {
	    		endDeleteMode();
	    	} else {
	    		startDeleteMode();
	    	}
	    } else if (v == _btnColor) {
	    	MyLog.d(new Throwable(), "Color");
	    	showMarkerPropertyDialog();
	    } else if (v == _btnSetup) {
	    	MyLog.d(new Throwable(), "Setting");
	    	if (_isMarkingMode) {
	    		endMarkingMode();
	    	}
	    	if (_isCopyMode) {
	    		endCopyMode();
	    	}
	    	if (_isDeleteMode) {
	    		endDeleteMode();
	    	}
	    	showMarkerSettingActivity();
	    } else if (v == _btnHideAll) {
	    	MyLog.d(new Throwable(), "Hide All");
	    	if (_isMarkingMode) {
	    		endMarkingMode();
	    	}
	    	if (_isCopyMode) {
	    		endCopyMode();
	    	}
	    	if (_isDeleteMode) {
	    		endDeleteMode();
	    	}
	    	showMarkerVisiblityDialog();
	    } else if (v == _btnScoring) {
	    	MyLog.d(new Throwable(), "Scoring");
	    	showScoringDialog();
	    } else if (v == _btnSave) {
	    	MyLog.d(new Throwable(), "Save");
	    	showSaveDialog();
	    }
	}

	/**
	 * Only these action codes are handled. Returning false lets the button's own handling go on,
	 * so the click is still delivered after the hint is reverted on release.
	 */
	public boolean onTouch(View v, MotionEvent ev) {
		int action = ev.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (v == _btnEnable) {
				setTextTemp(R.string.marker_control_dialog_draw);
			} else if (v == _btnLineCopy) {
				setTextTemp(R.string.marker_control_dialog_repeat);
			} else if (v == _btnDelete) {
				setTextTemp(R.string.marker_control_dialog_erase);
			} else if (v == _btnColor) {
				setTextTemp(R.string.marker_control_dialog_line);
			} else if (v == _btnSetup) {
				setTextTemp(R.string.marker_control_dialog_setup);
			} else if (v == _btnHideAll) {
				setTextTemp(R.string.marker_control_dialog_visibility);
			} else if (v == _btnScoring) {
				setTextTemp(R.string.marker_control_dialog_scoring);
			} else if (v == _btnSave) {
				setTextTemp(R.string.marker_control_dialog_save);
			}
			break;
		
		case MotionEvent.ACTION_MOVE:
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			revertText();
			break;
		}

		return false;
	}

	/**
	 * The other two modes are ended first so at most one editing mode is on. When the manager
	 * reports the line limit, the limit dialog is shown and the mode is not entered.
	 */
	private void startMarkingMode() {
		endDeleteMode();
		endCopyMode();

		if (!_isMarkingMode) {
			if (_markerMgr.isOverLimitOfLine()) {
				showMarkerLimitDialog();
			} else {
				_isMarkingMode = true;
				_btnEnable.setBackgroundResource(R.drawable.button_base_selected);
				setText(true, R.string.marker_state_marking_start_p);
				_listener.onClickMarkerStart();
			}
		}
	}

	/**
	 * If a line was only half placed, the target is hidden and the manager is asked to cancel the
	 * pending end point before leaving the mode.
	 */
	private void endMarkingMode() {
		if (_isMarkingMode) {
			_isMarkingMode = false;
			if (_isMarkerDrawing) {
				_markerMgr.showTarget(false);
				_markerMgr.cancelEndPoint();
				_isMarkerDrawing = false;
			}
			_btnEnable.setBackgroundResource(R.drawable.marker_btn);
			setText(false, 0);
			_listener.onClickMarkerEnd();
		}
	}

	/**
	 * Copy needs an existing last line. When isLastLine is false, a toast is shown and the mode
	 * stays off.
	 */
	private void startCopyMode() {
		endMarkingMode();
		endDeleteMode();

		if (_markerMgr.isOverLimitOfLine()) {
			showMarkerLimitDialog();
		} else if (!_markerMgr.isLastLine()) {
			Toast.makeText(_parent, R.string.marker_cannot_copy, Toast.LENGTH_SHORT).show();
		} else {
			_isCopyMode = true;
			_btnLineCopy.setBackgroundResource(R.drawable.button_base_selected);
			setText(true, R.string.marker_state_copy);
			_listener.onClickMarkerStart();
		}
	}

	private void endCopyMode() {
		if (_isCopyMode) {
			_isCopyMode = false;
			_btnLineCopy.setBackgroundResource(R.drawable.marker_btn);
			setText(false, 0);
			_listener.onClickMarkerEnd();
		}
	}

	/**
	 * Delete mode has no limit check, so it is always entered.
	 */
	private void startDeleteMode() {
		endMarkingMode();
		endCopyMode();

		_isDeleteMode = true;
		_btnDelete.setBackgroundResource(R.drawable.button_base_selected);
		setText(true, R.string.marker_state_deleting);
		_listener.onClickMarkerStart();
	}

	private void endDeleteMode() {
		if (_isDeleteMode) {
			_isDeleteMode = false;
			_btnDelete.setBackgroundResource(R.drawable.marker_btn);
			setText(false, 0);
			_listener.onClickMarkerEnd();
		}
	}

	/**
	 * The counts are read from the manager here because onScoreChanged ignores updates while
	 * scoring mode is off, and the shown score could be stale.
	 */
	private void startScoringMode() {
		endMarkingMode();
		endCopyMode();
		endDeleteMode();

		_isScoringMode = true;
		setScoreInfo(_markerMgr.getNumNoAnswer(), _markerMgr.getNumOk(), _markerMgr.getNumNg());
		_layoutScoreInfo.setVisibility(View.VISIBLE);
		_markerMgr.setScoringMode(true);
		_resHelper.putToSp(R.string.key_sp_scoring_mode, true);
		_resHelper.commitSp();
	}

	private void endScoringMode() {
		_isScoringMode = false;
		_layoutScoreInfo.setVisibility(View.GONE);
		_markerMgr.setScoringMode(false);
		_resHelper.putToSp(R.string.key_sp_scoring_mode, false);
		_resHelper.commitSp();
	}

	/**
	 * Disabling ends any active mode, so the host gets onClickMarkerEnd before the toolbar is
	 * hidden.
	 */
	public void setEnable(boolean isEnable) {
		if (isEnable) {
			setClickListeners();
			setVisibility(View.VISIBLE);
		} else {
			if (_isMarkingMode) {
				endMarkingMode();
			}
			if (_isCopyMode) {
				endCopyMode();
			}
			if (_isDeleteMode) {
				endDeleteMode();
			}
			setVisibility(View.GONE);
		}
	}

	/**
	 * Enabled state is taken from the view's visibility alone.
	 */
	public boolean isEnable() {
		return getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns 0 until the button has been laid out.
	 */
	public int getButtonHeight() {
		return _btnEnable.getHeight();
	}

	public boolean isMarkingMode() {
		return _isMarkingMode;
	}

	public boolean isCopyMode() {
		return _isCopyMode;
	}

	public boolean isDeleteMode() {
		return _isDeleteMode;
	}
	
	public boolean isEditing() {
		return _isMarkingMode || _isCopyMode || _isDeleteMode;
	}

	private void showMarkerLimitDialog() {
		_dialogHelper.showProductKeyMessage(R.string.dialog_product_key_marker_limit);
	}

	/**
	 * A line takes two taps. The first release places the start point and sets _isMarkerDrawing.
	 * Later presses and moves drag the end point under the target, and the next release completes
	 * the line. If the limit is reached after completing a line, the dialog is shown and marking
	 * mode ends.
	 */
	public void onTouchEventMarking(View v, MotionEvent ev, int touchNum) {
		int action = ev.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			_markerMgr.showTarget(true);
			_markerMgr.setTargetPos(ev.getX(), ev.getY());
			
			if (_isMarkerDrawing) {
				_markerMgr.addEndPoint(ev.getX(), ev.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
			if (_isMarkerDrawing) {
				_markerMgr.showTarget(false);
				_isMarkerDrawing = false;
				if (_markerMgr.isOverLimitOfLine()) {
					showMarkerLimitDialog();
					endMarkingMode();
				} else {
					setText(true, R.string.marker_state_marking_start_p);
				}
			} else {
				_markerMgr.addStartPoint(touchNum, ev.getX(), ev.getY());
				setText(true, R.string.marker_state_marking_end_p);
				_isMarkerDrawing = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			_markerMgr.setTargetPos(ev.getX(), ev.getY());
			if (_isMarkerDrawing) {
				_markerMgr.addEndPoint(ev.getX(), ev.getY());
			}
			break;
		}
	}

	/**
	 * A press copies the last line at the touch point and later moves drag it. If the limit is
	 * reached, the dialog is shown and copy mode ends instead of copying.
	 */
	public void onTouchEventCopy(View v, MotionEvent ev, int touchNum) {
		int action = ev.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (_markerMgr.isOverLimitOfLine()) {
				showMarkerLimitDialog();
				endCopyMode();
			} else {
				_markerMgr.copyLastLine(touchNum, ev.getX(), ev.getY());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			_markerMgr.moveLastLine(ev.getX(), ev.getY());
			break;
		}
	}

	/**
	 * Moving highlights the line under the finger, and the line at the release point is deleted.
	 */
	public void onTouchEventDelete(View v, MotionEvent ev, int touchNum) {
		int action = ev.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			_markerMgr.showTarget(true);
			_markerMgr.setTargetPos(ev.getX(), ev.getY());
			break;
		case MotionEvent.ACTION_UP:
			_markerMgr.showTarget(false);
			_markerMgr.deleteLine(touchNum, ev.getX(), ev.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			_markerMgr.setLineSelected(touchNum, ev.getX(), ev.getY());
			_markerMgr.setTargetPos(ev.getX(), ev.getY());
			break;
		}
	}

	/**
	 * The dialog is created once and reused. Its dismiss listener lets onDismiss start marking
	 * when the dialog reports a positive result.
	 */
	private void showMarkerPropertyDialog() {
		if (_markerPropertyDialog == null) {
			_markerPropertyDialog = new MarkerPropertyDialog(_parent);
		}
		_markerPropertyDialog.setEditMode(false);
		_markerPropertyDialog.show();
		_markerPropertyDialog.setOnDismissListener(this);
	}
	
	/**
	 * Request code for the settings screen. The host should call getMarkerSettings when that
	 * result comes back.
	 */
	private final int ACT_OPEN_MARKER_SETTING = 1004;
	
	private void showMarkerSettingActivity() {
		Intent intent = new Intent(_parent.getApplicationContext(),
				MarkerSettingsActivity.class);
		_parent.startActivityForResult(intent, ACT_OPEN_MARKER_SETTING);
	}
	
	/**
	 * Copies the saved settings into the manager, with defaults of 70 for target distance, drawing
	 * restriction off and keep-lines on.
	 */
	public void getMarkerSettings() {
		MyLog.i(new Throwable(), "markerSettingResult");
		
		int distance = _resHelper.getIntFromSpForSettings(
				R.string.key_mkr_setting_distance, 70);
		Boolean isRestriction = _resHelper.getBooleanFromSpForSettings(
				R.string.key_mkr_setting_restriction, false);
		Boolean isRemain = _resHelper.getBooleanFromSpForSettings(
				R.string.key_mkr_setting_remain, true);
		
		_markerMgr.setDistanceOfTarget(distance);
		_markerMgr.setRestrictionOfDrawing(isRestriction);
		_markerMgr.setRemain(isRemain);
	}
	
	/**
	 * Marking starts only for this view's property dialog, only if it returned a positive result,
	 * and only if marking mode is not already on.
	 */
	public void onDismiss(DialogInterface dialog) {
		if (dialog == _markerPropertyDialog
				&& _markerPropertyDialog.getResult()
				&& !_isMarkingMode) {
			startMarkingMode();
		}
	}

	/**
	 * Called by MarkerManager through its listener, which init registered.
	 */
	public void onScoreChanged(int numNoAnswer, int numOk, int numNg) {
		if (_isScoringMode) {
			setScoreInfo(numNoAnswer, numOk, numNg);
		}
	}

	/**
	 * The first item toggles between start and end depending on the current mode. Reset clears the
	 * counts and calls setAllVisibility(true).
	 */
	private void showScoringDialog() {
		CharSequence []items = {_parent.getString(R.string.dialog_scoring_start),
				_parent.getString(R.string.dialog_scoring_reset)};

		if (_isScoringMode) {
			items[0] = _parent.getString(R.string.dialog_scoring_end);
		}

		new AlertDialog.Builder(_parent)
				.setTitle(_parent.getString(R.string.marker_control_dialog_scoring))
				.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case 0:
									if (_isScoringMode) {
										endScoringMode();
									} else {
										startScoringMode();
									}
									break;
								case 1:
									_markerMgr.resetScore();
									_markerMgr.setAllVisibility(true);
									break;
								}
							}
						}).show();
	}

	/**
	 * Loading history is left to the host. Saving passes the current counts with the score
	 * computed the same way as the on-screen display.
	 */
	private void showSaveDialog() {
		CharSequence []items = {_parent.getString(R.string.dialog_scoring_load_this_page),
				_parent.getString(R.string.dialog_scoring_load_all_file),
				_parent.getString(R.string.dialog_scoring_save)};

		new AlertDialog.Builder(_parent)
				.setTitle(_parent.getString(R.string.marker_control_dialog_save))
				.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case 0:
									_listener.onClickShowScoringHistoryThisPage();
									break;
								case 1:
									_listener.onClickShowScoringHistoryAll();
									break;
								case 2:
									final int numNoAnswer = _markerMgr.getNumNoAnswer();
									final int numOk = _markerMgr.getNumOk();
									final int numNg = _markerMgr.getNumNg();
									_listener.onClickSaveScoringHistory(numNoAnswer,
										numOk, numNg, getScore(numNoAnswer, numOk, numNg));
									break;
								}
							}
						}).show();
	}

	/**
	 * Item indexes follow the array order: show-all passes false to setAllVisibility and hide-all
	 * passes true.
	 */
	private void showMarkerVisiblityDialog() {
		CharSequence []items = {_parent.getString(R.string.dialog_marker_visible_show_all),
				_parent.getString(R.string.dialog_marker_visible_hide_no_answerd),
				_parent.getString(R.string.dialog_marker_visible_hide_ng),
				_parent.getString(R.string.dialog_marker_visible_hide_all)};

		new AlertDialog.Builder(_parent)
				.setTitle(_parent.getString(R.string.marker_control_dialog_visibility))
				.setItems(items,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case 0:
									_markerMgr.setAllVisibility(false);
									break;
								case 1:
									_markerMgr.hideNoAnswerdAnswers();
									break;
								case 2:
									_markerMgr.hideNotOkAnswers();
									break;
								case 3:
									_markerMgr.setAllVisibility(true);
									break;
								}
							}
						}).show();
	}

	/**
	 * Returns true when the back press was used to leave an editing mode. Because at most one mode
	 * is on at a time, the first match is the only one.
	 */
	public boolean backKeyOperation() {
		if (_isMarkingMode) {
			endMarkingMode();
		}
		else if (_isCopyMode) {
			endCopyMode();
		}
		else if (_isDeleteMode) {
			endDeleteMode();
		}
		else {
			return false;
		}
		return true;
	}
}
