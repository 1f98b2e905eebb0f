/*
 * A preference row that shows a seek bar with its number beside it and saves the value as an int
 * on every change. The constructor reads the summary and the fallback value from styled
 * attributes. Each bind shows the saved value, or the fallback when nothing is saved, and then
 * listens for changes.
 */
package jp.fenritor.ussy.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.fenritor.ussy.shviewer.R;

/**
 * 設定画面のスライダー。シークバーの値を int で保存する（マーカー設定の距離）。
 * description は説明文、progress は未保存のときの値。
 */
public class SliderPreference extends Preference implements SeekBar.OnSeekBarChangeListener
{
	private int _progress;
	private TextView _text;

	public SliderPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayoutResource(R.layout.preference_widget_seekbar);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderPreference);
		setSummary(a.getText(R.styleable.SliderPreference_description));
		// When the attribute is missing, the fallback value is 0.
		_progress = a.getInt(R.styleable.SliderPreference_progress, 0);
		a.recycle();
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		_text = (TextView) view.findViewById(R.id.pref_seekbar_text);
		SeekBar seekBar = (SeekBar) view.findViewById(R.id.pref_seekbar);
		// 保存済みの値を表示してからリスナーを付ける
		seekBar.setOnSeekBarChangeListener(null);
		// getPersistedInt returns _progress when no value has been saved yet.
		seekBar.setProgress(getPersistedInt(_progress));
		_text.setText(Integer.toString(seekBar.getProgress()));
		seekBar.setOnSeekBarChangeListener(this);
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		_text.setText(Integer.toString(progress));
		// The value is written on every step of a drag, not only when the finger lifts.
		persistInt(progress);
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
