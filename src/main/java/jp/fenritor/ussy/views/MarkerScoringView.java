/*
 * Shows a floating panel that scores one marker as OK, NG or IGNORE. show stores the marker index
 * and highlights the answer already recorded for it. It then places the panel at the touch point,
 * centred horizontally and shifted down by half the marker's width at the current zoom. A button
 * click writes the chosen answer to the shared MarkerManager singleton, hides the panel and saves
 * all lines.
 */
package jp.fenritor.ussy.views;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.managers.MarkerManager.ANSWER;
import jp.fenritor.ussy.managers.MarkerManager.MarkerData;
import jp.fenritor.ussy.shviewer.R;

public class MarkerScoringView extends RelativeLayout implements View.OnClickListener {

	
	public interface onMarkerControllerListener{
		public void onClickMarkerStart();
		public void onClickMarkerEnd();
	}
	
	boolean _isMarkingMode = false;
	boolean _isMarkerDrawing = false; 
	boolean _isDeleteMode = false;
	int _lineColor;
	int _targetMarkerPos;
	
	private onMarkerControllerListener _listener;
	
	ImageButton _btnOk;
	ImageButton _btnNg;
	ImageButton _btnIgnore;

	MarkerManager _markerMgr = MarkerManager.getInstance();
	Activity _parent;
	View _view;
	
	public MarkerScoringView(Context context) {
		super(context);
		
		_parent = (Activity)context;
		_view = _parent.getLayoutInflater().inflate(R.layout.marker_score, null);
		this.addView(_view);

		// Unlike the editor panel, the buttons are found inside the inflated view, so they exist
		// as soon as the constructor returns.
		_btnOk = (ImageButton)_view.findViewById(R.id.btn_marker_score_ok);
		_btnNg = (ImageButton)_view.findViewById(R.id.btn_marker_score_ng);
		_btnIgnore = (ImageButton)_view.findViewById(R.id.btn_marker_score_ignore);
	}


	public void setOnMarkerControllerListener(onMarkerControllerListener listener){
		_listener = listener;
	}
	
	public void setClickListeners(){
		_btnOk.setOnClickListener(this);
		_btnNg.setOnClickListener(this);
		_btnIgnore.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		if (v == _btnOk) {
			MyLog.d(new Throwable(), "ok");
			_markerMgr.setAnswer(_targetMarkerPos, ANSWER.OK);
			this.setEnable(false);
		} else if (v == _btnNg) {
			MyLog.d(new Throwable(), "ng");
			_markerMgr.setAnswer(_targetMarkerPos, ANSWER.NG);
			this.setEnable(false);
		} else if (v == _btnIgnore) {
			MyLog.d(new Throwable(), "ignore");
			_markerMgr.setAnswer(_targetMarkerPos, ANSWER.IGNORE);
			this.setEnable(false);

		}
		// Saving runs after every click this listener receives, including one from a view that
		// matched none of the branches.
		_markerMgr.saveLines(_parent, true);
	}
	
	public void show(int pos, float x, float y){
		_targetMarkerPos = pos;
		ANSWER ans = _markerMgr.getAnswer(pos);
		// Only the button matching the stored answer gets the selected background; any other
		// answer leaves all three plain.
		switch (ans){
		case OK:
			_btnOk.setBackgroundResource(R.drawable.button_base_selected);
			_btnNg.setBackgroundResource(R.drawable.marker_btn);
			_btnIgnore.setBackgroundResource(R.drawable.marker_btn);
			break;
		case NG:
			_btnOk.setBackgroundResource(R.drawable.marker_btn);
			_btnNg.setBackgroundResource(R.drawable.button_base_selected);
			_btnIgnore.setBackgroundResource(R.drawable.marker_btn);
			break;
		case IGNORE:
			_btnOk.setBackgroundResource(R.drawable.marker_btn);
			_btnNg.setBackgroundResource(R.drawable.marker_btn);
			_btnIgnore.setBackgroundResource(R.drawable.button_base_selected);
			break;
		default:
			_btnOk.setBackgroundResource(R.drawable.marker_btn);
			_btnNg.setBackgroundResource(R.drawable.marker_btn);
			_btnIgnore.setBackgroundResource(R.drawable.marker_btn);
			break;
		
		}
		int width = _view.getWidth();
		Display display = _parent.getWindowManager().getDefaultDisplay();
		int dispWidth = display.getWidth();
		MyLog.i(new Throwable(), "dispWidth = " + dispWidth);
		// Integer division halves the width. For example, x=40 with width=200 gives -60, which is
		// clamped to 0 so the panel stays on screen.
		float xPos = x - width / 2;
		MyLog.i(new Throwable(), "xPos =" + xPos + " width = " + width);
		// keep the panel inside the screen horizontally
		if (xPos < 0){
			xPos = 0;
		}else if (xPos + width > dispWidth){
			xPos = dispWidth - width;
		}
		MyLog.i(new Throwable(), "xPos =" + xPos);
		
		int FWC = LayoutParams.WRAP_CONTENT;
		MarkerData data = _markerMgr.getMarkerData(pos);
		// When no marker data exists the method returns before changing visibility, so the
		// backgrounds above are already updated but the panel keeps its previous state.
		if (data == null){
			MyLog.e(new Throwable(), "Error data is null");
			return;
		}
	
		// Example: a marker whose width field is 10 at zoom rate 2 places the panel 10 pixels
		// below y.
		float yPos = y + data.width/2.0F * _markerMgr.getCurrentZoomRate();
		this.setLayoutParams(new LayoutParams(FWC, FWC));
		this.setPadding((int)xPos, (int)yPos, 0, 0);
		setEnable(true);
	}
	
	public void setEnable(boolean isEnable) {
		if (isEnable) {
			this.setVisibility(View.VISIBLE);
		} else {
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

	
}
