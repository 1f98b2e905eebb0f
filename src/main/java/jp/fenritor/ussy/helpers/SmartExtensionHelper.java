package jp.fenritor.ussy.helpers;

import android.content.Context;
import android.content.Intent;

import jp.fenritor.ussy.common.MyLog;

/**
 * Starts and stops the smart-watch controller app. The watch and the controller app are another
 * device and program; the controller talks back with its ".CONTROL" broadcasts.
 */
public class SmartExtensionHelper {

	private Context _context;

	public SmartExtensionHelper(Context context) {
		_context = context;
	}

	/**
	 * パッケージのランチャーIntentで起動する。起動できなければfalse。
	 */
	public boolean launchSmartExtension(String packageName) {
		Intent intent = _context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			MyLog.w(new Throwable(), "No launch intent:" + packageName);
			return false;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startActivity(intent);
		return true;
	}

	/**
	 * パッケージに停止のブロードキャスト（パッケージ名 + ".STOP"）を送る。
	 */
	public void stopSmartExtension(String packageName) {
		Intent intent = new Intent(packageName + ".STOP");
		intent.setPackage(packageName);
		_context.sendBroadcast(intent);
	}
}
