/*
 * Logging wrapper over android.util.Log with one overload set per level (v, d, i, w, e); the sets
 * differ only in which Log method they call. Every method that writes is gated by the constant
 * _valid, so while it is false no call reaches Log. The Throwable overloads take the caller's
 * frame from a Throwable the caller creates, tag it through createTag and append the method name
 * and line through createMessage. The Context and View overloads find the caller themselves and
 * tag by the object's class, and the String overloads pass straight through, with TAG as the
 * default tag.
 */
package jp.fenritor.ussy.common;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * ログ出力用のUtil
 *
 * 引数をいろいろ取れるように拡張
 *
 */
public class MyLog {

	/**
	 * Tag used by the single-argument String overload of each level.
	 */
	private static final String TAG = "MyLog";

	/**
	 * Master switch checked inside every overload that calls Log; the delegating overloads reach
	 * it through the overload they call.
	 */
	private final static boolean _valid = false;

	public static void v(Throwable tr, String msg) {
		if (_valid) {
			// Frame 0 of a Throwable is where it was constructed, so callers must write new
			// Throwable() in their own method for the tag and method name to name that method.
			StackTraceElement stack = tr.getStackTrace()[0];
			Log.v(createTag(stack), createMessage(stack, msg));
		}
	}
	/**
	 * Delegates with an empty message, so the output is just the bracketed method and line suffix.
	 */
	public static void v(Throwable tr) {
		v(tr, "");
	}
	public static void v(Context context, String msg) {
		if (_valid) {
			// Frame 0 is this method itself, so frame 1 is the caller that passed the context.
			StackTraceElement stack = new Throwable().getStackTrace()[1];
			// The tag is the simple name of the context's runtime class, without the "My" prefix
			// that createTag adds.
			Log.v(context.getClass().getSimpleName(), createMessage(stack, msg));
		}
	}
	public static void v(View view, String msg) {
		if (_valid) {
			StackTraceElement stack = new Throwable().getStackTrace()[1];
			Log.v(view.getClass().getSimpleName(), createMessage(stack, msg));
		}
	}
	public static void v(String key, String msg) {
		if (_valid) {
			Log.v(key, msg);
		}
	}
	public static void v(String msg) {
		v(TAG, msg);
	}

	public static void d(Throwable tr, String msg) {
		if (_valid) {
			StackTraceElement stack = tr.getStackTrace()[0];
			Log.d(createTag(stack), createMessage(stack, msg));
		}
	}
	public static void d(Throwable tr) {
		d(tr, "");
	}
	public static void d(Context context, String msg) {
		if (_valid) {
			StackTraceElement stack = new Throwable().getStackTrace()[1];
			Log.d(context.getClass().getSimpleName(), createMessage(stack, msg));
		}
	}
	public static void d(View view, String msg) {
		if (_valid) {
			StackTraceElement stack = new Throwable().getStackTrace()[1];
			Log.d(view.getClass().getSimpleName(), createMessage(stack, msg));
		}
	}
	public static void d(String key, String msg) {
		if (_valid) {
			Log.d(key, msg);
		}
	}
	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void i(Throwable tr, String msg) {
		if (_valid) {
			StackTraceElement stack = tr.getStackTrace()[0];
			Log.i(createTag(stack), createMessage(stack, msg));
		}
	}
	public static void i(Throwable tr) {
		i(tr, "");
	}
	public static void i(Context context, String msg) {
		if (_valid) {
			StackTraceElement stack = new Throwable().getStackTrace()[1];
			Log.i(context.getClass().getSimpleName(), createMessage(stack, msg));
		}
	}
	public static void i(View view, String msg) {
		if (_valid) {
			StackTraceElement stack = new Throwable().getStackTrace()[1];
			Log.i(view.getClass().getSimpleName(), createMessage(stack, msg));
		}
	}
	public static void i(String key, String msg) {
		if (_valid) {
			Log.i(key, msg);
		}
	}
	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void w(Throwable tr, String msg) {
		if (_valid) {
			StackTraceElement stack = tr.getStackTrace()[0];
			Log.w(createTag(stack), createMessage(stack, msg));
		}
	}
	public static void w(Throwable tr) {
		w(tr, "");
	}
	public static void w(Context context, String msg) {
		if (_valid) {
			StackTraceElement stack = new Throwable().getStackTrace()[1];
			Log.w(context.getClass().getSimpleName(), createMessage(stack, msg));
		}
	}
	public static void w(View view, String msg) {
		if (_valid) {
			StackTraceElement stack = new Throwable().getStackTrace()[1];
			Log.w(view.getClass().getSimpleName(), createMessage(stack, msg));
		}
	}
	public static void w(String key, String msg) {
		if (_valid) {
			Log.w(key, msg);
		}
	}
	public static void w(String msg) {
		w(TAG, msg);
	}

	public static void e(Throwable tr, String msg) {
		if (_valid) {
			StackTraceElement stack = tr.getStackTrace()[0];
			Log.e(createTag(stack), createMessage(stack, msg));
		}
	}
	public static void e(Throwable tr) {
		e(tr, "");
	}
	public static void e(Context context, String msg) {
		if (_valid) {
			StackTraceElement stack = new Throwable().getStackTrace()[1];
			Log.e(context.getClass().getSimpleName(), createMessage(stack, msg));
		}
	}
	public static void e(View view, String msg) {
		if (_valid) {
			StackTraceElement stack = new Throwable().getStackTrace()[1];
			Log.e(view.getClass().getSimpleName(), createMessage(stack, msg));
		}
	}
	public static void e(String key, String msg) {
		if (_valid) {
			Log.e(key, msg);
		}
	}
	public static void e(String msg) {
		e(TAG, msg);
	}

	private static String createTag(StackTraceElement stack) {
		return createTag(stack.getClassName());
	}
	private static String createTag(String className) {
		// e.g. "jp.fenritor.ussy.dialog.AccelerationDialog" gives "MyAccelerationDialog"; a name with
		// no dot is used whole.
		int i = className.lastIndexOf(".");
		StringBuilder sb = new StringBuilder();
		sb.append("My");
		// Testing i > 0 also keeps a name whose only dot is its first character whole, instead of
		// cutting it to the part after the dot.
		sb.append((i > 0) ? className.substring(i + 1) : className);
		return sb.toString();
	}

	private static String createMessage(StackTraceElement stack, String msg) {
		StringBuilder sb = new StringBuilder();
		sb.append(msg);
		sb.append("[");
		sb.append(stack.getMethodName());
		sb.append(":");
		sb.append(stack.getLineNumber());
		sb.append("]");
		return sb.toString();
	}

}
