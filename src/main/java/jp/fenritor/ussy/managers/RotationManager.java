/*
 * Turns magnetometer and accelerometer readings into per-axis rotation events for a single
 * listener. start registers this object for both sensors. onSensorChanged then combines the newest
 * reading of each into azimuth, pitch and roll in whole degrees, at most once per 100 ms.
 * checkCallback runs a small state machine for each axis that setCallbackAzimuth, setCallbackPitch
 * or setCallbackRoll has enabled: an axis must first settle into NEUTRAL before a fast turn past
 * its thresholds is reported as OVER or UNDER, followed by MOVING. pause, stop and
 * initializeCallbackValues reset the state and push NEUTRAL or MOVING to the listener.
 */
package jp.fenritor.ussy.managers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

import jp.fenritor.ussy.common.MyLog;

public class RotationManager implements SensorEventListener {
	//// 定数 ////
	
	/**
	 * 回転状態タイプ
	 */
	public enum ROTATION_TYPE {
		AZIMUTH_OVER,		// 画面方向(次の状態へ)
		AZIMUTH_UNDER,		// 画面方向(前の状態へ)
		PITCH_OVER,			// ピッチ(次の状態へ)
		PITCH_UNDER,		// ピッチ(前の状態へ)
		ROLL_OVER,			// ロール(次の状態へ)
		ROLL_UNDER,			// ロール(前の状態へ)
		MOVING,				// 動いている
		NEUTRAL,			// 停止
		
	}
	
	/**
	 * 回転Listener
	 */
	public interface onRotationListener {
		/**
		 * <h1>機能</h1>
		 * 　回転状態を通知する
		 * <h1>備考</h1>
		 * 　なし
		 * @param rotationType
		 */
		public void onRotate(ROTATION_TYPE rotationType);
	}
	private static final int MATRIX_SIZE = 16;	//  マトリクス配列数
	/**
	 * These are open bounds on the five-sample average change per sample, so an axis counts as
	 * still only while -2 < average < 2 degrees.
	 */
	private static int NUTORAL_POS_MAX = 2;		//  中立状態の最大数
	private static int NUTORAL_POS_MIN = -2;	//  中立状態の最小数
	//// メンバ ////
	private onRotationListener _listener = null;
	private boolean _isEnable = false;
	private boolean _isPause = false;
	/**
	 * The per-axis arrays below are indexed 0 azimuth, 1 pitch, 2 roll, which is the order
	 * getOrientation writes into orientationValues.
	 */
	private int[] _thUnder = new int[3];
	private int[] _thOver = new int[3];
	private boolean[] _isNeutral = new boolean[3];
	private boolean[] _isCallbackEnable = new boolean[3];
	private int[] _neutral_judge_cnt = new int[3];
	private final int SAMPLE_SIZE = 5;	//サンプリングサイズ
	/**
	 * Last degree value seen per axis; after a reset the first change is measured against 0.
	 */
	int[] _prevValue = new int[3];
	int[] _prevOtherValue = new int[3];
	private int[] _sample_cnt = new int[3];
	/**
	 * Ring buffer of the last SAMPLE_SIZE per-sample changes for each axis; _sample_cnt is the
	 * slot to overwrite next and _average is their running mean.
	 */
	int[][] _history = new int[3][SAMPLE_SIZE];
	private float[] _average = new float[3];
	private boolean[] _sufficientSamples = new boolean[3];	//  サンプリングを行って十分な時間が経過したか
	private final double MIN_SAMPLE_TIME = 100.0;		// サンプリング時間間隔 (mSec)
	/**
	 * Compared against _neutral_judge_cnt, so an axis needs four consecutive still samples before
	 * NEUTRAL is sent.
	 */
	private final double NEUTRAL_JUDGE_TIME = 3.0;		// 中立状態の判定回数
	/**
	 * These are 4x4 matrices; getRotationMatrix and remapCoordinateSystem accept 16-element arrays
	 * as well as 9-element ones.
	 */
	float[] inR = new float[MATRIX_SIZE];
	float[] outR = new float[MATRIX_SIZE];
	float[] I = new float[MATRIX_SIZE];
	float[] orientationValues = new float[3];
	float[] magneticValues = null;	// null until the sensor's first reading
	float[] accelerometerValues = null;
	private double _prevSampledTime = 0.0;
	private boolean _isAccSensor = false;
	private boolean _isMagSensor = false;
	Context _parent;
	 // センサ制御
	private SensorManager _sensorManager;

	//// メソッド ////

	/**
	 * <h1>機能</h1>
	 * 　初期化する
	 * <h1>備考</h1>
	 * 　なし
	 * @param context
	 */
	public RotationManager(Context context) {
		for (int i=0; i<3; i++) {
			_isCallbackEnable[i] = false;
		}
		// The listener is still null at this point, so this reset sends no MOVING event.
		initializeCallbackValues();
		_parent = context;
		_sensorManager = (SensorManager)_parent.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Clears all detection state, so each axis must again fill five samples and show itself still
	 * before any OVER or UNDER is reported.
	 */
	private void initializeCallbackValues() {
		MyLog.v(new Throwable());
		for (int i=0; i<3; i++) {
			_isNeutral[i] = false;
			_neutral_judge_cnt[i] = 0;
			_average[i] = 0f;
			_sufficientSamples[i] = false;
			_sample_cnt[i] = 0;
			
			_prevValue[i] = 0;
			_prevOtherValue[i] = 0;
			
			for (int j=0; j<SAMPLE_SIZE; j++) {
				_history[i][j] = 0;
			}
		}
		// ユーザの操作を打ち消すため、強制的に動作中の状態を通知する
		if (_listener != null) {
			_listener.onRotate(ROTATION_TYPE.MOVING);
		}	
	}
	/////////////////////////////////////////////
	// Listener 管理
	/////////////////////////////////////////////
	/**
	 * <h1>機能</h1>
	 * 　通知先を設定する(通知先はひとつのみ)
	 * <h1>備考</h1>
	 * 　なし
	 * @param listener
	 */
	public void SetListener(onRotationListener listener) {
		this._listener = listener;
	}

	/**
	 * <h1>機能</h1>
	 * 　処理を開始する
	 * <h1>備考</h1>
	 * 　なし
	 */
	public void start() {
		// _isEnable is set even when sensors are already registered; pause only reacts while it is
		// true.
		_isEnable = true;
		// 一時停止時やアプリ起動時にここを通る場合に、リスナー登録が重複するのを避ける
		if (_isMagSensor || _isAccSensor){
			return;
		}
		// Reached only when no sensor is registered, so a repeated start does not clear an active
		// pause.
		_isPause = false;
		List<Sensor> sensors = _sensorManager.getSensorList(Sensor.TYPE_ALL);
		// Every magnetic-field and accelerometer sensor in the list is registered, each with this
		// same listener at SENSOR_DELAY_UI.
		for (Sensor s : sensors) {
			// 幾つか登録されるので二度読みを避け、通知速度を統一させるためにコールバックはすべて同一のものとする
			if ( s.getType() == Sensor.TYPE_MAGNETIC_FIELD ){
				// 磁気
				_sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
				_isMagSensor = true;
			}
			if( s.getType() == Sensor.TYPE_ACCELEROMETER ){
				//加速度
				_sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
				_isAccSensor = true;
			}
		}
	}

	/**
	 * <h1>機能</h1>
	 * 　処理を停止する
	 * <h1>備考</h1>
	 * 　なし
	 */
	public void stop() {
		_isEnable = false;
		// 既に停止している場合再登録するとエラーになることがあるので回避
		if (!_isMagSensor && !_isAccSensor) {
			return;
		}
		// ユーザの操作を打ち消すため、強制的にNeutralを通知する
		_listener.onRotate(ROTATION_TYPE.NEUTRAL);
		// Removes this listener from every sensor; the flags are cleared afterwards so the next
		// start registers again.
		_sensorManager.unregisterListener(this);
		_isMagSensor = false;
		_isAccSensor = false;
	}

	/**
	 * <h1>機能</h1>
	 * 　処理を一時停止する
	 * <h1>備考</h1>
	 * 　なし
	 * @param isPause 一時停止する場合はtrue
	 */
	public void pause(boolean isPause) {
		_isPause = isPause;
		// While enabled, pausing sends NEUTRAL and then the reset sends MOVING, in that order;
		// unpausing only clears the flag.
		if (_isEnable) {
			MyLog.v(new Throwable(), "Pause = " + isPause);
			//pauseとunpauseが連続すると、NEUTRALになるまでに状態がクリアされてしまいイベントが起こらないことがあるので回避
			if (isPause) {
				_listener.onRotate(ROTATION_TYPE.NEUTRAL);
				initializeCallbackValues();
			}
		}
	}

	/////////////////////////////////////////////
	// 通知先
	/////////////////////////////////////////////
	/**
	 * <h1>機能</h1>
	 * 　Azimuth回転が閾値を超えたときの通知先を設定する
	 * <h1>備考</h1>
	 * 　なし
	 * @param thUnder 閾値Under(thUnderより小さい場合、更に下の状態に遷移)
	 * @param thOver 閾値Over(thOverより大きい場合、更に上の状態に遷移)
	 */
	public void setCallbackAzimuth(int thUnder, int thOver) {
		// Thresholds apply to the turn over the last two samples in degrees. For example, with
		// (-15, 15) a neutral axis that turns 20 degrees within two samples reports AZIMUTH_OVER.
		_thUnder[0] = thUnder;
		_thOver[0] = thOver;
		_isCallbackEnable[0] = true;
	}

	/**
	 * <h1>機能</h1>
	 * 　Pitch回転が閾値を超えたときの通知先を設定する
	 * <h1>備考</h1>
	 * 　なし
	 * @param thUnder 閾値Under(thUnderより小さい場合、更に下の状態に遷移)
	 * @param thOver 閾値Over(thOverより大きい場合、更に上の状態に遷移)
	 */
	public void setCallbackPitch(int thUnder, int thOver) {
		_thUnder[1] = thUnder;
		_thOver[1] = thOver;
		_isCallbackEnable[1] = true;
	}

	/**
	 * <h1>機能</h1>
	 * 　Roll回転が閾値を超えたときの通知先を設定する
	 * <h1>備考</h1>
	 * 　なし
	 * @param thUnder 閾値Under(thUnderより小さい場合、更に下の状態に遷移)
	 * @param thOver 閾値Over(thOverより大きい場合、更に上の状態に遷移)
	 */
	public void setCallbackRoll(int thUnder, int thOver) {
		_thUnder[2] = thUnder;
		_thOver[2] = thOver;
		_isCallbackEnable[2] = true;
	}

	/**
	 * <h1>機能</h1>
	 * 　Azimuthのコールバックを無効にする
	 * <h1>備考</h1>
	 * 　なし
	 */
	public void disableCallbackAzimuth() {
		// This only stops checkCallback for the axis; its history and neutral state stay as they
		// are until the next reset.
		_isCallbackEnable[0] = false;
	}

	/**
	 * <h1>機能</h1>
	 * 　PITCHのコールバックを無効にする
	 * <h1>備考</h1>
	 * 　なし
	 */
	public void disableCallbackPitch() {
		_isCallbackEnable[1] = false;
	}

	/**
	 * <h1>機能</h1>
	 * 　ROLLのコールバックを無効にする
	 * <h1>備考</h1>
	 * 　なし
	 */
	public void disableCallbackRoll() {
		_isCallbackEnable[2] = false;
	}

	/////////////////////////////////////////////
	// 処理部分
	/////////////////////////////////////////////
	//// SensorEventListener ////
	/**
	 * センサが収集したデータの精度が変化した時
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * <h1>機能</h1>
	 * 　センサーの変化を検知する
	 * <h1>備考</h1>
	 * 　なし
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// 未計測
		if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
			return;
		}

		// センサに合わせて計測
		switch(event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			// Each reading is kept as a copy so it outlives the event object.
			this.accelerometerValues = event.values.clone();
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			this.magneticValues = event.values.clone();
			break;
		}

		// 両方のセンサ値が入った時のみ計算
		if (this.magneticValues != null && this.accelerometerValues != null) {
			SensorManager.getRotationMatrix(inR, this.I, this.accelerometerValues, this.magneticValues);
			// Keeps the device X axis and uses its Z axis as the new Y axis before the angles are
			// read.
			SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
			SensorManager.getOrientation(outR, orientationValues);


			//サンプリング時間間隔以内の場合描画処理を行わない
			double currentTime = System.currentTimeMillis();
			// Events within 100 ms of the last accepted one are dropped after the matrix work; the
			// first event passes because the stored time starts at 0.
			if (_prevSampledTime != 0.0 && currentTime - _prevSampledTime < MIN_SAMPLE_TIME) {
				// but 取り敢えずunpauseされた場合MIN_SAMPLE_TIME分無駄に処理を待つ必要があるので、少し変えたほうが良いかも
				// 例えばisPause時にrecentにしておくとか。
				return;
			}
			// The time is stored before the pause check, so paused events still set the 100 ms
			// spacing.
			_prevSampledTime = currentTime;
			//一時停止時の場合読み飛ばす
			if (_isPause) {
				return;
			}
			int[] currentValue = { radianToDegree(orientationValues[0]), radianToDegree(orientationValues[1]), radianToDegree(orientationValues[2]) };

			// 有効時のみCallback呼び出し
			if(_isCallbackEnable[0])	checkCallback(0, currentValue);
			if(_isCallbackEnable[1])	checkCallback(1, currentValue);
			if(_isCallbackEnable[2])	checkCallback(2, currentValue);
		}
	}

	/**
	 * <h1>機能</h1>
	 * 　Listnerに通知を行う
	 * <h1>備考</h1>
	 * 　なし
	 * @param index Azimuth=0 / pitch=1 / roll=2
	 * @param currentValue 回転値
	 */
	private void checkCallback(int index, int[] currentValue) {
		if (_listener == null) {
			// 通知先が無ければ処理させない
			MyLog.e(new Throwable(), "Lisner hasn't set");
			return;
		}

		// Change since the previous sample, wrapped into -180..180 so that crossing the ±180 seam
		// counts as a small turn.
		int diff = calcDiff(currentValue[index], _prevValue[index]);

		// Keeps _average as the mean of the last five changes by adding the new one and removing
		// the one in the slot about to be overwritten; for example, changes 5,0,0,0,0 give 1.0.
		_average[index] += (float)diff / (float)SAMPLE_SIZE;
		_average[index] -= (float)_history[index][_sample_cnt[index]] / (float)SAMPLE_SIZE;
		_history[index][_sample_cnt[index]] = diff;

		// The previous slot wraps from 0 to 4, so diff becomes the turn over two samples; for
		// example, angles 10, 14, 20 give 4 + 6 = 10.
		int prev_index = _sample_cnt[index] - 1;
		if (prev_index < 0) {
			prev_index = SAMPLE_SIZE - 1;
		}
		diff += _history[index][prev_index];
		// Turn detection runs only once the ring has filled and the axis has been still; otherwise
		// the sample only counts toward stillness.
		if (_sufficientSamples[index] && _isNeutral[index]) {
			if (diff < _thUnder[index]) {
				MyLog.v(new Throwable(), "Under :" + index);
				switch (index) {
				case 0:
					// 【 Azimuth Under 】 発行
					_listener.onRotate(ROTATION_TYPE.AZIMUTH_UNDER);
					break;
				case 1:
					// 【 Pitch Under 】 発行
					_listener.onRotate(ROTATION_TYPE.PITCH_UNDER);
					break;
				case 2:
					// 【 Roll Under 】 発行
					_listener.onRotate(ROTATION_TYPE.ROLL_UNDER);
					break;
				}
				// After leaving neutral, the axis reports nothing more until it has been still
				// again for four samples.
				_isNeutral[index] = false;
				// 【 Moving 】 発行
				_listener.onRotate(ROTATION_TYPE.MOVING);
				_neutral_judge_cnt[index] = 0;
			} else if (diff > _thOver[index]) {
				MyLog.v(new Throwable(), "Over:" + index);
				switch (index) {
				case 0:
					// 【 Azimuth Over 】 発行
					_listener.onRotate(ROTATION_TYPE.AZIMUTH_OVER);
					break;
				case 1:
					// 【 Pitch Over 】 発行
					_listener.onRotate(ROTATION_TYPE.PITCH_OVER);
					break;
				case 2:
					// 【 Roll Over 】 発行
					_listener.onRotate(ROTATION_TYPE.ROLL_OVER);
					break;
				}
				_isNeutral[index] = false;
				// 【 Moving 】 発行
				_listener.onRotate(ROTATION_TYPE.MOVING);
				_neutral_judge_cnt[index] = 0;
			}
		} else {
			if (NUTORAL_POS_MIN < _average[index] && _average[index] < NUTORAL_POS_MAX) {
				// The count goes 0, 1, 2 without firing, so NEUTRAL is sent on the fourth
				// consecutive in-band sample, and again on each later one while this branch is
				// still taken.
				if (_neutral_judge_cnt[index] >= NEUTRAL_JUDGE_TIME) {
					MyLog.v(new Throwable(), "Neutral:" + index);
					_isNeutral[index] = true;
					// 【 Neutral 】 発行
					_listener.onRotate(ROTATION_TYPE.NEUTRAL);

				}
				_neutral_judge_cnt[index]++;
			} else {
				_neutral_judge_cnt[index] = 0;
			}
		}

		_prevValue[index] = currentValue[index];
		_sample_cnt[index]++;
		// _sufficientSamples turns true once five samples have passed since the last reset, and
		// stays true.
		if (_sample_cnt[index] >= SAMPLE_SIZE) {
			_sample_cnt[index] = 0;
			_sufficientSamples[index] = true;
		}

	}


	/**
	 * <h1>機能</h1>
	 * 　ラジアンを度数法に変換
	 * <h1>備考</h1>
	 * 　なし
	 * @param radian ラジアン
	 * @return 度数法
	 */
	private int radianToDegree(float radian) {
		// Floors the value, so -0.5 degrees becomes -1 rather than 0.
		return (int) Math.floor(Math.toDegrees(radian));
	}


	/**
	 * <h1>機能</h1>
	 * 　角度の差分を取得
	 * <h1>詳細</h1>
	 * 　引数は度数法で指定
	 * <h1>備考</h1>
	 * 　なし
	 * @param newValue 比較値
	 * @param origValue 基準値
	 * @return -180～180の範囲の差分
	 */
	private int calcDiff(int newValue, int origValue) {
		// For example, from 170 to -170 gives -340, which becomes 20; from -170 to 170 gives 340,
		// which becomes -20.
		int ans = newValue - origValue;
		if (ans > 180) {
			ans -= 360;
		} else if (ans < -180) {
			ans += 360;
		}
		return ans;
	}
}
