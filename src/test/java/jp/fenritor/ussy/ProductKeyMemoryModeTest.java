/*
 * Checks the product key in three ways: the menu item's message leads to the key app's market
 * page, a bound key service whose reply is not accepted leaves the app unpaid at the resource
 * marker limit, and an unpaid user drawing marker lines stops at that limit. The second test wires
 * a handler on the main looper in as the key service before the activity is built. The activity's
 * start-up then binds to that handler, and idling the main looper delivers both the request and
 * the reply.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Issue 6, job 9: the product key stays a licence check; without a key the app stays unpaid. */
@RunWith(RobolectricTestRunner.class)
@Category(MemoryMode.class)
public class ProductKeyMemoryModeTest {
	@Test
	public void productKeyItemShowsTheMessageWithTheKeyAppsMarketPage() {
		// Screen.menu clicks menu item 15 and idles. The latest dialog's message must be the
		// product key text, and its positive button must start a view intent for the key app's
		// market page.
		MainViewerActivity activity = Finger.launch(null);
		Screen.menu(activity, 15);
		assertEquals(activity.getString(R.string.dialog_product_key), Screen.message());
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=jp.fenritor.ussy.shviewerkey", market.getDataString());
	}

	@Test
	public void keyServiceThatRefusesLeavesTheAppUnpaid() {
		// A one-slot array lets the anonymous handler hand the request's data back to the test for
		// the assertion.
		Bundle[] asked = new Bundle[1];
		Messenger keyService = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message request) {
				asked[0] = request.getData();
				// The reply has what 0 and an eight-byte "enc" array, and it goes back through the
				// request's replyTo. The test then asserts that the app does not count it as a
				// licence.
				Message refusal = Message.obtain(null, 0);
				refusal.getData().putByteArray("enc", new byte[8]);
				try {
					request.replyTo.send(refusal);
				} catch (RemoteException e) {
					throw new AssertionError(e);
				}
			}
		});
		Intent bind = new Intent(Viewer.KEY_SERVICE).setPackage("jp.fenritor.ussy.mydrillbookmakerkey");
		// Binding with an intent matching this action and package connects the app to the
		// handler's binder instead of a real service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("jp.fenritor.ussy.mydrillbookmakerkey", Viewer.KEY_SERVICE), keyService.getBinder());
		// This is set before the activity is built, so its start-up sees external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainViewerActivity activity = Robolectric.buildActivity(MainViewerActivity.class).setup().get();
		// Idling runs the main looper, so the request reaches the handler and the reply comes back
		// before the assertions. Without it, asked[0] would still be null.
		Viewer.idle();

		assertNotNull(asked[0].getByteArray("code"));
		assertFalse(ResourceHelper.getInstance().isKeyAuthed());
		assertEquals(activity.getResources().getInteger(R.integer.marker_limit),
				Viewer.field(Viewer.field(activity, "_markerMgr"), "_limitOfLines"));
	}

	@Test
	public void unpaidMarkingStopsAtTheLineLimitWithTheProductKeyMessage() throws Exception {
		MainViewerActivity activity = Finger.launch(Finger.pages(new File(Environment.getExternalStorageDirectory(), "drill"), 1));
		int limit = activity.getResources().getInteger(R.integer.marker_limit);
		Finger.press(activity, R.id.btn_marker_enable);
		for (int i = 0; i < limit; i++) {
			// Each line runs from x 40 to 200 and sits 30 pixels below the one before. With a
			// limit of 3, the lines are at y 80, 110 and 140.
			Finger.drawLine(activity, 40, 80 + 30 * i, 200, 80 + 30 * i);
		}
		assertTrue(Screen.message().startsWith(activity.getString(R.string.dialog_product_key_marker_limit)));
		// Reaching the limit also ends marking mode.
		assertFalse((Boolean) Viewer.call(Viewer.field(activity, "_markerControllerView"), "isMarkingMode"));

		Screen.dialog().dismiss();
		Finger.press(activity, R.id.btn_marker_copy);
		assertTrue(Screen.message().startsWith(activity.getString(R.string.dialog_product_key_marker_limit)));
		// Pressing copy after the limit shows the same message and adds nothing: the lines, split
		// on ";", still number exactly the limit.
		assertEquals(limit, Finger.lines(activity).split(";").length);
	}
}
