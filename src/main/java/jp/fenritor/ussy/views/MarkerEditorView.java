/*
 * Shows a floating panel that edits one marker line. The user can delete the line, open a property
 * dialog for it, or drag it to a new place. showIfOnLine looks up the line near a touch point and
 * stores its index in _editMarkerPos. It then places and shows the panel. The buttons act on that
 * index through the shared MarkerManager singleton, and each action hides the panel again. Callers
 * must construct the view, add it to the activity's layout, and call setClickListeners before any
 * button can respond.
 */
package jp.fenritor.ussy.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.MarkerPropertyDialog;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.shviewer.R;

public class MarkerEditorView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, DialogInterface.OnDismissListener {

	
	public interface onMarkerControllerListener{
		public void onClickMarkerStart();
		public void onClickMarkerEnd();
	}
	
	boolean _isMarkingMode = false;
	/**
	 * Index of the line being edited as returned by getOverlappedLine; -1 means no line was found
	 * and the panel is not repositioned.
	 */
	boolean _isMarkerDrawing = false; 
	boolean _isDeleteMode = false;
	int _lineColor;
	/**
	 * Last raw screen position seen while dragging, so each ACTION_MOVE applies only the step
	 * since the previous event.
	 */
	float _prevTouchedX = 0;
	float _prevTouchedY = 0;
	
	
	private onMarkerControllerListener _listener;
	
	ImageButton _btnDelete;
	ImageButton _btnProp;
	ImageButton _btnMove;
	
	int _editMarkerPos;
	
	MarkerManager _markerMgr = MarkerManager.getInstance();
	MarkerPropertyDialog _markerPropertyDialog;
	Activity _parent;
	View _editPanel;
	
	public MarkerEditorView(Context context) {
		super(context);
		
		_parent = (Activity)context;
		_editPanel = _parent.getLayoutInflater().inflate(R.layout.marker_editor, null);
		this.addView(_editPanel);

	}


	public void setOnMarkerControllerListener(onMarkerControllerListener listener){
		_listener = listener;
	}
	
	public void setClickListeners(){
		// Buttons are looked up through the activity, so this view must already be in the
		// activity's layout; otherwise findViewById yields null and the listener calls below
		// throw.
		_btnDelete = (ImageButton)_parent.findViewById(R.id.btn_marker_edit_delete);
		_btnProp = (ImageButton)_parent.findViewById(R.id.btn_marker_edit_prop);
		_btnMove = (ImageButton)_parent.findViewById(R.id.btn_marker_edit_move);
		_btnDelete.setOnClickListener(this);
		_btnProp.setOnClickListener(this);
		_btnMove.setOnTouchListener(this);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getRawX();
		float y = event.getRawY();
		if (v == _btnMove){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_prevTouchedX = x;
				_prevTouchedY = y;
				Toast.makeText(_parent, R.string.toast_marker_move, Toast.LENGTH_LONG).show();
				break;
			case MotionEvent.ACTION_UP:
				this.setEnable(false);
				_markerMgr.saveLines(_parent, true);
				break;
			case MotionEvent.ACTION_MOVE:
				// Example: a down at (100,200) then a move to (110,195) moves the line by (10,-5),
				// and the next step is measured from (110,195).
				float diffX = x - _prevTouchedX;
				float diffY = y - _prevTouchedY;
				// The panel is hidden during the drag, and the new position is saved only on
				// ACTION_UP.
				_markerMgr.moveLine(_editMarkerPos, diffX, diffY);
				_prevTouchedX = x;
				_prevTouchedY = y;
				this.setEnable(false);
			default:
				break;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v == _btnDelete) {
			MyLog.d(new Throwable(), "Delete");
			_markerMgr.deleteLine(_editMarkerPos);
			_markerMgr.saveLines(_parent, true);
			this.setEnable(false);
		} else if (v == _btnProp) {
			MyLog.d(new Throwable(), "Color");
			showMarkerPropertyDialog();
		}
	}
	
	public void showIfOnLine(int index, float x, float y){
		// The 20 is passed as the last argument of the overlap lookup.
		_editMarkerPos = _markerMgr.getOverlappedLine(index, x, y, 20);

		if (_editMarkerPos != -1){
			int width = _editPanel.getWidth();
			Display display = _parent.getWindowManager().getDefaultDisplay();
			int dispWidth = display.getWidth();
			MyLog.i(new Throwable(), "dispWidth = " + dispWidth);
			// Integer division halves the width. With x=100, width=300 and dispWidth=720, xPos is
			// -50 and is clamped to 0. With x=700, xPos is 550, and since 550+300 exceeds 720 it
			// becomes 420.
			float xPos = x - width / 2;
			MyLog.i(new Throwable(), "xPos =" + xPos + " width = " + width);
			// keep the panel inside the screen horizontally
			if (xPos < 0){
				xPos = 0;
			}else if (xPos + width > dispWidth){
				xPos = dispWidth - width;
			}
			MyLog.i(new Throwable(), "xPos =" + xPos);
			this.setPos(xPos, y);
		}
	}
	
	private void setPos(float xPos, float yPos) {
		int FWC = LayoutParams.WRAP_CONTENT;
		// The view wraps its content, and the padding shifts the inflated panel to (xPos, yPos)
		// from the view's origin.
		this.setLayoutParams(new LayoutParams(FWC, FWC));
		this.setPadding((int)xPos, (int)yPos, 0, 0);
		setEnable(true);
	}
	
	public void setEnable(boolean isEnable) {
		if (isEnable) {
			this.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the view in layout, so the panel's getWidth stays its measured size
			// for the next placement.
			this.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean isEnable() {
		if (this.getVisibility() == View.VISIBLE) {
			return true;
		} else {
			return false;
		}
	}

	private void showMarkerPropertyDialog(){
		// One dialog instance is created and reused, so the marker index and edit mode are set
		// again before every show.
		if (_markerPropertyDialog == null){
			_markerPropertyDialog = new MarkerPropertyDialog(_parent);
		}
		_markerPropertyDialog.setEditMarkerPos(_editMarkerPos);
		_markerPropertyDialog.setEditMode(true);
		_markerPropertyDialog.show();
		_markerPropertyDialog.setOnDismissListener(this);
		
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The panel closes only when the dialog reports a result; otherwise it stays over the same
		// line.
		if (_markerPropertyDialog.getResult()){
			setEnable(false);
		}
		
	}

	
}
