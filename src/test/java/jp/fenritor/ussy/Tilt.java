package jp.fenritor.ussy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the phone's accelerometer and magnetic sensor for a phone held upright: each reading
 * sets one angle in degrees and leaves the others at 0; readings come 150 ms apart.
 */
public final class Tilt {
	private static Sensor accelerometer;
	private static Sensor magnetic;

	private Tilt() {
	}

	/** Gives the phone both sensors; call before the code under test starts listening. */
	public static void install() {
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors().addSensor(accelerometer);
		sensors().addSensor(magnetic);
	}

	/** The phone at rest, facing north: both sensors report once. */
	public static void upright() {
		send(magnetic, 0, 0, -40);
		send(accelerometer, 0, 9.8f, 0);
	}

	public static void roll(int degrees) {
		double a = Math.toRadians(degrees + 0.5);
		send(accelerometer, (float) (-9.8 * Math.sin(a)), (float) (9.8 * Math.cos(a)), 0);
	}

	public static void pitch(int degrees) {
		double a = Math.toRadians(degrees + 0.5);
		send(accelerometer, 0, (float) (9.8 * Math.cos(a)), (float) (9.8 * Math.sin(a)));
	}

	public static void azimuth(int degrees) {
		send(magnetic, (float) (-40 * Math.tan(Math.toRadians(degrees + 0.5))), 0, -40);
	}

	/** The same roll reading the given number of times. */
	public static void holdRoll(int degrees, int readings) {
		for (int i = 0; i < readings; i++) {
			roll(degrees);
		}
	}

	private static void send(Sensor sensor, float... values) {
		sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(values)
				.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
		ShadowSystemClock.advanceBy(Duration.ofMillis(150));
		Viewer.idle();
	}

	private static ShadowSensorManager sensors() {
		return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
	}
}
