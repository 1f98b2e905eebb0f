package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.activities.SetupActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The settings screen as the viewer opens it, and its items. */
public final class Screens {
	private Screens() {
	}

	/** The viewer's settings menu item: opens SetupActivity for request 1002. */
	public static SetupActivity openSettings(MainViewerActivity viewer) {
		Screen.menu(viewer, 8);
		ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(SetupActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(1002, started.requestCode);
		return Robolectric.buildActivity(SetupActivity.class, started.intent).setup().get();
	}

	/** Picks a value in a list item as its dialog does: the change listener, then the stored value. */
	public static void choose(SetupActivity setup, int key, int value) {
		ListPreference item = (ListPreference) item(setup, key);
		String v = setup.getString(value);
		Preference.OnPreferenceChangeListener listener = item.getOnPreferenceChangeListener();
		if (listener == null || listener.onPreferenceChange(item, v)) {
			item.setValue(v);
		}
	}

	/** Taps an item: a check box toggles, a plain item may return its key and close the screen. */
	public static void tap(SetupActivity setup, int key) {
		item(setup, key).performClick(setup.getPreferenceScreen());
	}

	public static Preference item(SetupActivity setup, int key) {
		return setup.findPreference(setup.getString(key));
	}

	/** Leaves the settings screen (the back key unless an item closed it) and hands its result to the viewer. */
	public static void back(MainViewerActivity viewer, SetupActivity setup) {
		if (!setup.isFinishing()) {
			setup.onBackPressed();
		}
		ShadowActivity shadow = shadowOf(setup);
		shadowOf(viewer).receiveResult(new Intent(viewer, SetupActivity.class),
				shadow.getResultCode(), shadow.getResultIntent());
		Viewer.idle();
	}
}
