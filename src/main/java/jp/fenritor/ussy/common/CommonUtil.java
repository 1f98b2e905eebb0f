package jp.fenritor.ussy.common;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers for package lookup, file renaming, dates, Blowfish, screen wake-up, process
 * lookup and storage paths.
 */
public class CommonUtil {

	/**
	 * 指定したPackageが存在するかどうかをチェックする
	 * @param name packageName
	 * @return 存在するとtrue
	 */
	public static boolean isPackageExist(Context context, String name) {
		// Stays false for any name the PackageManager doesn't know; the lookup error is swallowed
		// instead of thrown.
		boolean ret = false;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getApplicationInfo(name, 0);
			ret = true;
		} catch (NameNotFoundException e) {
		}
		return ret;
	}

	/**
	 * ファイル名だけを変更する
	 * @param oldFilePath 変更対象のファイル
	 * @param newFileName 新しいファイル名（拡張子なし）
	 * @return 変更後のファイルパス（失敗時は空文字）
	 */
	public static String renameFile(String oldFilePath, String newFileName) {
		String filePath = "";

		// 元ファイルを読み込んでおく
		File oldFile = new File(oldFilePath);

		// ディレクトリ取得
		String dir = oldFilePath.substring(0, oldFilePath.lastIndexOf("/") + 1);

		// 拡張子を取得
		String extention = oldFilePath.substring(dir.length());
		extention = extention.contains(".") ? extention.substring(extention.lastIndexOf(".")) : "";

		// 新しいファイルパスを作成
		filePath =dir + newFileName + extention;
		// e.g. "/sdcard/pic/a.jpg" renamed to "b" gives "/sdcard/pic/b.jpg". The extension is
		// taken from the file name only; a name without a '.' keeps none.
		File newFile = new File(filePath);

		Log.i("MyCommonUtil", "oldFilePath = "+oldFilePath+" filePath = "+filePath);

		// do/while(false) lets each failed check break to the single return, with filePath reset
		// to "".
		do {
			// すでにファイルが存在している場合は失敗
			if(newFile.exists()){
				filePath ="";
				break;
			}

			// リネーム
			if(!oldFile.renameTo(newFile)){
				filePath ="";
				break;
			}

		} while(false);

		return filePath;
	}

	/**
	 * 現在の時間を文字列を取得する
	 * @param fmt 取得する文字列のフォーマット
	 * @return 現在の時間
	 */
	public static String getCurrentTimeStr(String fmt) {
		// 年月日を取得
		java.util.Date dateTime = new java.util.Date();
		// Uses the default locale and time zone; an invalid pattern throws
		// IllegalArgumentException.
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		String dateTimeStr = sdf.format(dateTime);

		return dateTimeStr;
	}

	/**
	 * ２つの日付の差を比較する
	 * @param strDate1 比較対象
	 * @param strDate2 比較元
	 * @return １－２の結果
	 * @throws ParseException
	 */
	public static int differenceDays(String strDate1, String strDate2) throws ParseException {
		// Both strings must be in the form the dates are stored in (getCurrentTimeStr("yyyy/MM/dd")),
		// or the ParseException reaches the caller.
		DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		Date date1 = format.parse(strDate1);
		Date date2 = format.parse(strDate2);
		return differenceDays(date1, date2);
	}

	/**
	 * ２つの日付の差を比較する
	 * date1 - date2の結果が日単位で返される
	 * @param date1
	 * @param date2
	 * @return １－２の結果
	 */
	public static int differenceDays(Date date1, Date date2) {
		long datetime1 = date1.getTime();
		long datetime2 = date2.getTime();
		// 86,400,000 ms, which fits in int before widening.
		long one_date_time = 1000 * 60 * 60 * 24;
		// Counts whole 24-hour spans truncated toward zero: +36 h gives 1, -36 h gives -1, a
		// 23-hour gap gives 0.
		long diffDays = (datetime1 - datetime2) / one_date_time;
		return (int) diffDays;
	}

	/**
	 * encode
	 * @param key
	 * @param text
	 * @return 暗号化したデータ（失敗時はnull）
	 */
	public static byte[] encrypt(String key, String text) {
		byte[] ret = null;
		try {
			// Key and text bytes use the platform default charset and the provider's default mode
			// and padding; decrypt must match both.
			SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, sksSpec);
			ret = cipher.doFinal(text.getBytes());
		} catch (Exception e) {
			// Any failure, including a key length the provider rejects, leads to null instead of
			// an exception.
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * decode
	 * @param key
	 * @param text
	 * @return 復号した文字列（失敗時は空文字）
	 */
	public static String decrypt(String key, byte[] text) {
		String ret = "";
		try {
			SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, sksSpec);
			// Failures return "", which callers can't tell apart from an empty plaintext.
			ret = new String(cipher.doFinal(text));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 画面をwakeupさせる
	 * @param context
	 */
    public static void wakeupDisplay(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; ON_AFTER_RELEASE keeps it on for a
        // while after the immediate release, so no lock stays held.
        PowerManager.WakeLock mLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                                    PowerManager.ON_AFTER_RELEASE, "disableLock");

        // システムが Lock しているときに画面を wakeup したいタイミングで呼び出す
        mLock.acquire();
        mLock.release();
    }

    /**
     * 指定したパッケージのプロセスのpidを取得する
     * @param context
     * @param pkg
     * @return
     */
	public static int getTakId(Context context ,String pkg) {
		ArrayList<String> mArrayPackgeName = new ArrayList<String>();

		ActivityManager activityManager =
		(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List <RunningAppProcessInfo> mri = activityManager.getRunningAppProcesses(); // 起動中のアプリの一覧を取得
		PackageManager pm = context.getPackageManager();

		if (mri!=null){
		        for (RunningAppProcessInfo info : mri) {
		                try {
		                        // Process names that aren't package names throw here; they are
		                        // logged and skipped.
		                        ApplicationInfo appInfo = pm.getApplicationInfo(info.processName, 0);
		                        mArrayPackgeName.add(pm.getApplicationLabel(appInfo).toString());
		                } catch (NameNotFoundException e) {
		                        e.printStackTrace();
		                }
		        }
		}

		// Stays 0 when no process named pkg runs or no list came back; with several matches the
		// last one wins.
		int ret = 0;
		if (mri!=null){
			for (RunningAppProcessInfo info : mri) {
				 if( pkg.equals(info.processName)) {
					 ret = info.pid;
				 }
			}
		}

		return ret;

	}

	/**
	 * デバイスのInternal,Externall情報を取得
	 * @return
	 */
	public static List<String> getStoragePaths() {
		List<String> list = new ArrayList<String>();
		File file;
		Scanner s = null;

		String path;
		try {
			s = new Scanner(new FileInputStream(new File("/system/etc/vold.fstab")));
			while (s.hasNextLine()) {
				path = s.nextLine();
				if (path.startsWith("dev_mount") || path.startsWith("fuse_mount")) {
					// Fields must be split by single spaces or tabs; a run of separators yields
					// empty tokens and shifts the mount-point column.
					String[] fstabLine = path.replaceAll("\t", " ").split(" ");
					// 3rd column of the fstab line indicates the mounting point
					path = fstabLine[2];
					if (!list.contains(path)) {
						// check if storage has data
						file = new File(path);
						// listFiles() is null for unreadable paths, so only browsable mount points
						// are kept.
						if (file != null && file.isDirectory() && file.listFiles() != null) {
							list.add(path);
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// vold.fstab の無い端末ではプライマリストレージのみ
		} finally {
			if (s != null) {
				s.close();
			}
		}

		// add primary storage
		path = Environment.getExternalStorageDirectory().toString();
		// The primary storage is appended last unless the fstab already listed it.
		if (!list.contains(path)) {
			list.add(path);
		}

		return list;
	}
}
