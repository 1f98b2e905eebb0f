package jp.fenritor.ussy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import jp.fenritor.ussy.activities.MainViewerActivity;

/**
 * The memory-mode viewer as a user meets it: its window has focus (which shows the marker tools),
 * pages are 320 pixels wide so one image pixel is one screen pixel, and touches reach the page
 * through the activity's window.
 */
final class Finger {
	private Finger() {
	}

	static MainViewerActivity launch(File book) {
		return Viewer.controller(book).windowFocusChanged(true).get();
	}

	/** A folder of n PNG pages, 320x480 each; returns the first. */
	static File pages(File dir, int n) throws IOException {
		dir.mkdirs();
		for (int i = 1; i <= n; i++) {
			try (FileOutputStream out = new FileOutputStream(new File(dir, "p" + i + ".png"))) {
				out.write(Books.png(320, 480, 0x808080 + i));
			}
		}
		return new File(dir, "p1.png");
	}

	static View page(MainViewerActivity activity) {
		return (View) Viewer.field(activity, "_displayImageView");
	}

	/** Puts the finger down and lifts it at once, then waits until a single tap is confirmed. */
	static void tap(MainViewerActivity activity, float x, float y) {
		Screen.touch(page(activity), MotionEvent.ACTION_DOWN, x, y);
		Screen.touch(page(activity), MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** In marking mode: a tap sets the start, then a drag to the end finishes the line. */
	static void drawLine(MainViewerActivity activity, float x0, float y0, float x1, float y1) {
		tap(activity, x0, y0);
		Screen.touch(page(activity), MotionEvent.ACTION_DOWN, x0, y0);
		Screen.touch(page(activity), MotionEvent.ACTION_MOVE, x1, y1);
		Screen.touch(page(activity), MotionEvent.ACTION_UP, x1, y1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static void press(MainViewerActivity activity, int buttonId) {
		activity.findViewById(buttonId).performClick();
		Viewer.idle();
	}

	/**
	 * The marker lines held for the book, as "x0,y0-x1,y1" in image pixels; " open" marks a line
	 * whose answer is shown, then its answer unless NO_ANSWER, and " @date" for a saved record.
	 */
	static String lines(MainViewerActivity activity) {
		StringBuilder text = new StringBuilder();
		for (Object line : (List<?>) Viewer.field(Viewer.field(activity, "_markerMgr"), "_markerDataList")) {
			text.append(text.length() == 0 ? "" : "; ");
			text.append(Math.round((Float) Viewer.field(line, "x0"))).append(',');
			text.append(Math.round((Float) Viewer.field(line, "y0"))).append('-');
			text.append(Math.round((Float) Viewer.field(line, "x1"))).append(',');
			text.append(Math.round((Float) Viewer.field(line, "y1")));
			text.append((Boolean) Viewer.field(line, "isVisible") ? "" : " open");
			String answer = Viewer.field(line, "answer").toString();
			text.append(answer.equals("NO_ANSWER") ? "" : " " + answer);
			String date = (String) Viewer.field(line, "saveDate");
			text.append(date.isEmpty() ? "" : " @" + date);
		}
		return text.toString();
	}
}
