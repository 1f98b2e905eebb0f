/*
 * A dialog for picking a color, built entirely in code. It has a preview strip above three seek
 * bars that run from 0 to 255. The constructor fixes the starting color, and onCreate sets each
 * bar from that color's red, green and blue parts. Every progress change rebuilds the color from
 * all three bars and repaints the preview. Either button closes the dialog, but only OK passes the
 * color on.
 */
package jp.fenritor.ussy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks an opaque color with one seek bar for each of red, green and blue. R has no layout for
 * it, so its views are built here. OK reports the color through onClickOk; Cancel reports nothing.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	public interface OnClickListener {
		void onClickOk(int color);
	}
	private OnClickListener _listener;

	private int _color;
	private View _viewPreview;
	private SeekBar[] _seekBars = new SeekBar[3];
	private Button _btnOk, _btnCancel;

	public ColorPickerDialog(Context context, OnClickListener listener, int initialColor) {
		super(context);
		_listener = listener;
		// OR-ing with 0xFF000000 sets the alpha byte to 255 and keeps the RGB bytes, so 0x336699
		// becomes 0xFF336699.
		_color = initialColor | 0xFF000000;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		_viewPreview = new View(getContext());
		_viewPreview.setBackgroundColor(_color);
		// This addView overload takes its width and height as raw layout sizes, so the preview is
		// 80 pixels tall, not 80 dp.
		layout.addView(_viewPreview, LinearLayout.LayoutParams.MATCH_PARENT, 80);
		int[] values = { Color.red(_color), Color.green(_color), Color.blue(_color) };
		for (int i = 0; i < 3; i++) {
			_seekBars[i] = new SeekBar(getContext());
			// A maximum of 255 makes each bar's progress equal its channel value.
			_seekBars[i].setMax(255);
			// The progress is set before the listener is attached. Otherwise the first bar's
			// change would call onProgressChanged while _seekBars[1] and _seekBars[2] are still
			// null.
			_seekBars[i].setProgress(values[i]);
			_seekBars[i].setOnSeekBarChangeListener(this);
			layout.addView(_seekBars[i]);
		}
		LinearLayout buttons = new LinearLayout(getContext());
		_btnOk = new Button(getContext());
		_btnOk.setText(android.R.string.ok);
		_btnOk.setOnClickListener(this);
		_btnCancel = new Button(getContext());
		_btnCancel.setText(android.R.string.cancel);
		_btnCancel.setOnClickListener(this);
		buttons.addView(_btnOk);
		buttons.addView(_btnCancel);
		layout.addView(buttons);
		setContentView(layout);
	}

	//--- SeekBar ---
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// All three bars are read, not just the one that moved, so the result does not depend on
		// which bar changed. This also runs for changes that do not come from the user.
		_color = Color.rgb(_seekBars[0].getProgress(), _seekBars[1].getProgress(), _seekBars[2].getProgress());
		_viewPreview.setBackgroundColor(_color);
	}
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	//--- Button ---
	public void onClick(View v) {
		// Any click other than OK just dismisses, so the listener is called only on OK, and always
		// before dismiss.
		if (v == _btnOk) _listener.onClickOk(_color);
		dismiss();
	}
}
