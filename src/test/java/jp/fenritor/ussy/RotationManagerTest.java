/*
 * Drives RotationManager with sensor readings from Tilt and records every listener callback in
 * order. Each test sets per-axis thresholds, holds a steady reading, then checks which turn types
 * a jump produces. turns() filters out MOVING and NEUTRAL and clears the record, so each check
 * sees only what happened since the last one.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import jp.fenritor.ussy.managers.RotationManager;
import jp.fenritor.ussy.managers.RotationManager.ROTATION_TYPE;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** RotationManager reads the clock through System.currentTimeMillis: instrumented, it follows the test's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.fenritor.ussy.managers")
public class RotationManagerTest {
	/**
	 * This holds every reported type in arrival order, including MOVING and NEUTRAL; tests read it
	 * directly where those two matter.
	 */
	private final List<ROTATION_TYPE> seen = new ArrayList<>();
	private RotationManager manager;

	@Before
	public void start() {
		Tilt.install();
		manager = new RotationManager(RuntimeEnvironment.getApplication());
		manager.SetListener(seen::add);
		manager.start();
		// This comes after start, so the manager has a reading from each sensor.
		// readingsWaitForBothSensors shows that a manager started later judges nothing until a
		// magnetic reading comes.
		Tilt.upright();
	}

	/** The turns reported since the last call, without MOVING and NEUTRAL. */
	private List<ROTATION_TYPE> turns() {
		List<ROTATION_TYPE> turns = new ArrayList<>(seen);
		turns.removeIf(t -> t == ROTATION_TYPE.MOVING || t == ROTATION_TYPE.NEUTRAL);
		seen.clear();
		return turns;
	}

	@Test
	public void aTurnCountsFromRestBeyondTheThresholdOverOneOrTwoReadings() {
		manager.setCallbackRoll(-30, 30);
		Tilt.roll(40);
		assertEquals(List.of(), turns());
		// Holding 40 for eight readings ends with NEUTRAL. The two readings of 70 that follow are
		// 30 away from 40, not beyond the threshold, so they report no turn.
		Tilt.holdRoll(40, 8);
		assertEquals(ROTATION_TYPE.NEUTRAL, seen.get(seen.size() - 1));
		Tilt.roll(70);
		Tilt.roll(70);
		assertEquals(List.of(), turns());
		Tilt.holdRoll(70, 8);
		// After holding 70, a reading of 101 is 31 away, beyond 30, so ROLL_OVER comes at once,
		// followed by MOVING.
		Tilt.roll(101);
		assertEquals(List.of(ROTATION_TYPE.ROLL_OVER, ROTATION_TYPE.MOVING), seen);
		turns();
		Tilt.roll(50);
		assertEquals(List.of(), turns());
		Tilt.holdRoll(50, 8);
		Tilt.roll(34);
		// After holding 50, the roll falls 16 and then 16 more, 32 in all over two readings, which
		// gives ROLL_UNDER.
		Tilt.roll(18);
		assertEquals(List.of(ROTATION_TYPE.ROLL_UNDER), turns());
	}

	/** A phone held still at a roll of 40: until the magnetic sensor reports, nothing is judged. */
	@Test
	public void readingsWaitForBothSensors() {
		List<ROTATION_TYPE> fresh = new ArrayList<>();
		RotationManager other = new RotationManager(RuntimeEnvironment.getApplication());
		other.SetListener(fresh::add);
		other.setCallbackRoll(-30, 30);
		other.start();
		Tilt.holdRoll(40, 8);
		assertEquals(List.of(), fresh);
		Tilt.azimuth(0);
		Tilt.holdRoll(40, 8);
		assertEquals(ROTATION_TYPE.NEUTRAL, fresh.get(fresh.size() - 1));
		assertFalse(fresh.contains(ROTATION_TYPE.ROLL_OVER));
	}

	@Test
	public void eachEnabledAxisReportsItsOwnDirection() {
		manager.setCallbackAzimuth(-20, 20);
		manager.setCallbackRoll(-20, 20);
		for (int i = 0; i < 8; i++) {
			Tilt.roll(0);
		}
		// Pitch has no thresholds set yet, so a pitch of 40 reports nothing.
		Tilt.pitch(40);
		assertEquals(List.of(), turns());
		Tilt.pitch(0);
		for (int i = 0; i < 8; i++) {
			Tilt.azimuth(0);
		}
		Tilt.azimuth(-30);
		assertEquals(List.of(ROTATION_TYPE.AZIMUTH_UNDER), turns());
		manager.disableCallbackAzimuth();
		manager.setCallbackPitch(-20, 20);
		for (int i = 0; i < 8; i++) {
			Tilt.pitch(0);
		}
		Tilt.pitch(30);
		assertEquals(List.of(ROTATION_TYPE.PITCH_OVER), turns());
	}

	@Test
	public void pauseReportsNeutralAndIgnoresReadingsUntilResumed() {
		manager.setCallbackRoll(-20, 20);
		Tilt.holdRoll(0, 8);
		seen.clear();
		manager.pause(true);
		// Pausing reports NEUTRAL and then MOVING by itself, with no new reading.
		assertEquals(List.of(ROTATION_TYPE.NEUTRAL, ROTATION_TYPE.MOVING), seen);
		seen.clear();
		Tilt.holdRoll(0, 8);
		Tilt.roll(40);
		assertEquals(List.of(), seen);
		manager.pause(false);
		Tilt.holdRoll(40, 10);
		Tilt.roll(0);
		// After resuming, the roll is held at 40, and the drop to 0 is 40, past the -20 threshold.
		assertEquals(List.of(ROTATION_TYPE.ROLL_UNDER), turns());
	}
}
