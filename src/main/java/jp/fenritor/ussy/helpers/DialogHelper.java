/*
 * Builds Android AlertDialogs for the Context given at construction. The resource-id overloads
 * turn each id into text, using null when the id is null or negative, and pass it to the String
 * version of getMessageDialog. That version adds a title, message or button only when its text is
 * non-empty, and a button only when it also has a listener. getWebViewDialog instead inflates a
 * layout that holds a WebView and a progress bar, so it needs the parent to be an Activity. The
 * show methods build and display upgrade prompts at once, and the listener factories return click
 * handlers that open a URI or close a dialog.
 */
package jp.fenritor.ussy.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.shviewer.R;

/**
 * Dialog作成用ヘルパー
 *
 */
public class DialogHelper {
	/**
	 * Refers to the most recently constructed helper, without keeping it or its Activity alive;
	 * every new DialogHelper replaces it.
	 */
	private static WeakReference<DialogHelper> _instance = new WeakReference<DialogHelper>(null);

	/** 親Activity */
	private Context _parent = null;

	/************************************************************************
	 * Constructor
	 ***********************************************************************/
	public DialogHelper(Context parent) {
		// Every string lookup, builder and startActivity call goes through _parent, and
		// getWebViewDialog casts it to Activity.
		_parent = parent;
		_instance = new WeakReference<DialogHelper>(this);
	}

	/**
	 * Returns null until a DialogHelper has been constructed or once the latest one is no longer
	 * held by its owner, and otherwise the latest one.
	 */
	public static DialogHelper getInstance() {
		return _instance.get();
	}

	/************************************************************************
	 * Public
	 ***********************************************************************/
	public AlertDialog.Builder getAlertDialogBuilder(){
		// A fresh builder on each call means no two dialogs share title, message or button
		// settings.
		return new AlertDialog.Builder(_parent);
	}

	/**
	 * 閉じるボタンのみのダイアログの生成
	 */
	public AlertDialog getSimpleAalertDialog(Integer titleStrId, Integer msgStrId, Integer closeBtnStrId){
		// cancel closes the dialog and also fires any cancel listener registered on it.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};

		// Only a positive id is passed, so the dialog has at most one button, and none when
		// closeBtnStrId is null or negative.
		return getMessageDialog(
				titleStrId,
				msgStrId,
				closeBtnStrId,
				listener,
				null,
				null,
				null,
				null);
	}

	/**
	 * OK/キャンセルの選択ダイアログの生成
	 */
	public AlertDialog getSimpleSelectDialog(Integer titleStrId, String msgStr, DialogInterface.OnClickListener btnListener, DialogInterface.OnClickListener cancelListener){
		// The title expression has type String, so this call reaches the String overload and
		// msgStr is passed on unchanged.
		return getMessageDialog(
				(titleStrId != null && titleStrId >= 0) ? _parent.getString(titleStrId) : null,
				msgStr,
				_parent.getString(R.string.btn_ok),
				btnListener,
				null,
				null,
				_parent.getString(R.string.btn_cancel),
				cancelListener);
	}
	/**
	 * OK/キャンセルの選択ダイアログの生成
	 */
	public AlertDialog getSimpleSelectDialog(Integer titleStrId, Integer msgStrId, DialogInterface.OnClickListener btnListener, DialogInterface.OnClickListener cancelListener){
		// Each button appears only if its listener is non-null, so a null cancelListener gives a
		// dialog with OK alone.
		return getMessageDialog(
				titleStrId,
				msgStrId,
				R.string.btn_ok,
				btnListener,
				null,
				null,
				R.string.btn_cancel,
				cancelListener);
	}

	/**
	 * チュートリアル表示
	 */
	public AlertDialog getWebViewDialog(
			Integer titleStrId,
			String url,
			Integer closeBtnStrId,
			DialogInterface.OnClickListener closeListener,
			Integer reloadBtnStrId,
			DialogInterface.OnClickListener reloadListener,
			Integer gotoWebBtnStrId,
			DialogInterface.OnClickListener gotoWebListener
	){
		// Throws ClassCastException when _parent is not an Activity.
		LayoutInflater li = ((Activity) _parent).getLayoutInflater();
		View view = li.inflate(R.layout.tutorial, null);

		// wevView と progressBar の取得
		final WebView webView = (WebView) view.findViewById(R.id.tuWevView);
		// The bar starts hidden. onPageStarted shows it and onPageFinished hides it again, so it
		// is visible only while a page loads.
		final ProgressBar prgBar = (ProgressBar) view.findViewById(R.id.tuProgressBar);
		// プログレスバーを非表示へ
		prgBar.setVisibility(View.INVISIBLE);

		webView.setWebViewClient(new WebViewClient() {
			//読み込むURLを指定し、WebView側の機能で起動させない
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//ページの読み込みを中止
				view.stopLoading();
				//別アプリを起動
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// Returning true stops the WebView from loading the tapped link itself, so each
				// link opens through an external ACTION_VIEW intent instead.
				_parent.startActivity(intent);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url,Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// 読み込み開始時点でプログレスバーを表示
				prgBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// 読み込み完了でプログレスバーを非表示へ
				prgBar.setVisibility(View.INVISIBLE);
			}
		});
		// Clearing the cache, including disk files, makes each dialog fetch the page afresh
		// instead of showing a stored copy.
		webView.clearCache(true);
		webView.loadUrl(url);

		AlertDialog.Builder builder = new AlertDialog.Builder(_parent);

		// Unlike getMessageDialog, these ids are not checked for negative values and go straight
		// to the builder.
		if(titleStrId != null){
			builder.setTitle(titleStrId);		
		}
		//実行ボタンとリスナの登録
		if(closeBtnStrId != null && closeListener != null){
			// Close uses the positive slot, reload the neutral one and go-to-web the negative one,
			// and each needs both an id and a listener.
			builder.setPositiveButton(closeBtnStrId,closeListener);
		}
		//中立ボタンとリスナの登録
		if(reloadBtnStrId != null && reloadListener != null){
			builder.setNeutralButton(reloadBtnStrId,reloadListener);
		}
		//取消ボタンとリスナの登録
		if(gotoWebBtnStrId != null && gotoWebListener != null){
			builder.setNegativeButton(gotoWebBtnStrId, gotoWebListener);
		}

		builder.setView(view);
		return builder.create();
	}

	/**
	 * メッセージダイアログの生成
	 * @param titleStrId
	 * @param msgStrId
	 * @param positiveBtnStrId
	 * @param positiveListener
	 * @param neutralBtnStrId
	 * @param neutralListener
	 * @param negativeBtnStrId
	 * @param negativeListener
	 * @return
	 */
	public AlertDialog getMessageDialog(
			Integer titleStrId,
			Integer msgStrId,
			Integer positiveBtnStrId,
			DialogInterface.OnClickListener positiveListener,
			Integer neutralBtnStrId,
			DialogInterface.OnClickListener neutralListener,
			Integer negativeBtnStrId,
			DialogInterface.OnClickListener negativeListener
	){
		// テキストデータの取得
		String titleStr =  (titleStrId != null && titleStrId >= 0)? _parent.getString(titleStrId) : null;
		// Same rule for each id: a null id or -1 gives null, and the String overload then leaves
		// that part out.
		String msgStr = (msgStrId != null && msgStrId >= 0) ? _parent.getString(msgStrId) : null;
		String positiveBtnStr = (positiveBtnStrId != null && positiveBtnStrId >= 0) ? _parent.getString(positiveBtnStrId) : null;
		String neutralBtnStr = (neutralBtnStrId != null && neutralBtnStrId >= 0) ? _parent.getString(neutralBtnStrId) : null;
		String negativeBtnStr = (negativeBtnStrId != null && negativeBtnStrId >= 0) ? _parent.getString(negativeBtnStrId) : null;
		// All arguments are Strings here, so this calls the String overload rather than this
		// method again.
		return getMessageDialog(
				titleStr,
				msgStr,
				positiveBtnStr,
				positiveListener,
				neutralBtnStr,
				neutralListener,
				negativeBtnStr,
				negativeListener
		);
	}

	/**
	 * メッセージダイアログの生成
	 * @param titleStr
	 * @param msgStr
	 * @param positiveBtnStr
	 * @param positiveListener
	 * @param neutralBtnStr
	 * @param neutralListener
	 * @param negativeBtnStr
	 * @param negativeListener
	 * @return
	 */
	public AlertDialog getMessageDialog(
			String titleStr,
			String msgStr,
			String positiveBtnStr,
			DialogInterface.OnClickListener positiveListener,
			String neutralBtnStr,
			DialogInterface.OnClickListener neutralListener,
			String negativeBtnStr,
			DialogInterface.OnClickListener negativeListener
	){
		MyLog.d(new Throwable(), "showMessageDialog");

		// A button label given without a listener is dropped, and with no buttons added the dialog
		// has none.
		AlertDialog.Builder builder = getAlertDialogBuilder();

		//タイトル
		if(titleStr != null && !titleStr.isEmpty()){
			builder.setTitle(titleStr);		
		}

		//メッセージ
		if(msgStr != null && !msgStr.isEmpty()){
			builder.setMessage(msgStr);
		}

		//実行ボタンとリスナの登録
		if(
				positiveBtnStr != null && !positiveBtnStr.isEmpty()
				&& positiveListener != null
		){
			builder.setPositiveButton(positiveBtnStr, positiveListener);
		}
		//中立ボタンとリスナの登録
		if(
				neutralBtnStr != null && !neutralBtnStr.isEmpty()
				&& neutralListener != null
		){
			builder.setNeutralButton(neutralBtnStr,neutralListener);
		}
		//取消ボタンとリスナの登録
		if(
				negativeBtnStr != null && !negativeBtnStr.isEmpty()
				&& negativeListener != null
		){
			builder.setNegativeButton(negativeBtnStr, negativeListener);
		}

		return builder.create();
	}

	/**
	 * リストダイアログの生成
	 * @param titleStrId
	 * @param items
	 * @param listener
	 * @return
	 */
	public AlertDialog getListDialog(
			Integer titleStrId,
			CharSequence[] items,
			DialogInterface.OnClickListener listener
	){
		MyLog.d(new Throwable(), "showMessageDialog");

		AlertDialog.Builder builder = getAlertDialogBuilder();

		//タイトル
		if(titleStrId != null){
			builder.setTitle(titleStrId);		
		}

		//項目とリスナを登録
		builder.setItems(items, listener);

		// The listener's id argument is the index of the tapped item in items.
		return builder.create();
	}

	/**
	 * リストダイアログの生成
	 * @param titleStrId
	 * @param items
	 * @param listener
	 * @return
	 */
	public AlertDialog getListDialog(
			Integer titleStrId,
			List<String> items,
			DialogInterface.OnClickListener listener
	){
		MyLog.d(new Throwable(), "showMessageDialog");

		// Copies the list in order, so the index passed to the listener matches the list position.
		CharSequence[] csItems = new CharSequence[items.size()];
		int i = 0;
		for(String item : items){
			csItems[i] = item;
			i++;
		}
		return getListDialog(titleStrId, csItems, listener);
	}

	/************************************************************************
	 * 各種メッセージダイアログ
	 ***********************************************************************/
	/**
	 * 製品版へのアップグレード
	 */
	public void showProductKeyInitialMessage(){
		// Uses the resource-id overload; the null title and the null neutral pair leave the title
		// and the neutral button out.
		getMessageDialog(
				null,
				R.string.dialog_product_key,
				R.string.btn_googleplay,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Market Intent
						Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=jp.fenritor.ussy.shviewerkey")
								);
						// Any failure to start the activity, such as no app handling the URI, is
						// printed instead of ending the app.
						try{
							_parent.startActivity(intent);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				},
				null,
				null,
				R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// 処理なし（ダイアログを単に閉じる）
						dialog.cancel();
					}
				}
		).show();
	}

	/**
	 * 製品版へのアップグレード
	 */
	public void showProductKeyMessage(int strId){		
		// The message joins the text of strId, a blank line and the common upgrade text, then
		// takes the String overload.
		getMessageDialog(
				null,
				_parent.getString(strId) + "\n\n" + _parent.getString(R.string.dialog_product_key_common),
				_parent.getString(R.string.btn_googleplay),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Market Intent
						Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=jp.fenritor.ussy.shviewerkey")
								);
						try{
							_parent.startActivity(intent);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				},
				null,
				null,
				_parent.getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// 処理なし（ダイアログを単に閉じる）
						dialog.cancel();
					}
				}
		).show();
	}

	/**
	 * GooglePlayへ遷移するリスナの取得
	 * @param url
	 * @return
	 */
	public DialogInterface.OnClickListener getGotoGooglePlayListener(final String url){
		// Google Play Intent
		return new DialogInterface.OnClickListener() {
			// url is captured when the listener is made, and each click builds a new intent from
			// it.
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(url)
						);
				try{
					_parent.startActivity(intent);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * ダイアログを閉じるリスナの取得
	 * @return
	 */
	public DialogInterface.OnClickListener getCancelListener(){		
		// Returns a new listener on each call.
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		};
	}
}
