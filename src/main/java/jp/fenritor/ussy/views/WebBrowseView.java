/*
 * Hosts a resizable, bottom-anchored panel with a search box and an embedded WebView that looks up
 * the typed word on a configurable site. startSearch reads the site URL from SharedPreferences,
 * fills in the encoded word, loads the page, records the word in the history database and expands
 * the panel. onPageFinished then scrolls to the offset stored with the chosen site. Every height
 * change goes through setHeight: dragging the centre grip, the minimize control, the delayed
 * expand after a search, and the clamp in onLayout. The history and site list dialogs share one
 * pair of item listeners, which tell the dialogs apart by comparing the clicked ListView with each
 * dialog's list view.
 */
package jp.fenritor.ussy.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.MyListData;
import jp.fenritor.ussy.dialog.MyListDialog;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.helpers.SearchHistoryHelper;
import jp.fenritor.ussy.helpers.SearchSiteListHelper;
import jp.fenritor.ussy.shviewer.R;

/**
 * A single instance is registered as the touch, click, key and list-item listener, so each handler
 * first checks which view or list raised the event.
 */
public class WebBrowseView extends FrameLayout 
	implements 
	View.OnTouchListener , 
	View.OnClickListener , 
	View.OnKeyListener ,
	AdapterView.OnItemLongClickListener , 
	AdapterView.OnItemClickListener {
	/**
	 * Cast to Activity when inflating the layout, so the view must be created with an Activity
	 * context.
	 */
	Context _parent = null;

	EditText _editSearch = null;
	
	View _webBrowser = null;
	
	WebView _webView = null;
	
	ImageView _btnMinimize = null;
	
	ImageView _imgGripCenter = null;
	
	ImageButton _btnSearch = null;
	ImageButton _btnPrev = null;
	ImageButton _btnNext = null;
	ImageButton _btnHistory = null;
	ImageButton _btnSite = null;
	
	/**
	 * Y of the last touch-down on the grip, in the grip's own coordinates; drag moves are measured
	 * against it.
	 */
	private float _start_y;
	
	/**
	 * Kept in fields because the AlertDialog callbacks opened from onItemLongClick run after that
	 * handler has returned.
	 */
	String _longClickedItemTitle;
	int _longClickedPos;
	
	MyListDialog _historyDlg;
	/**
	 * Words backing the history dialog's rows; a row's list position is its index here.
	 */
	List<String> _words;
	MyListDialog _siteDlg;
	
	
	EditText _titleEditText , _urlEditText ,  _offsetEditText;
	Dialog _siteEditDlg = null;
	
	ProgressDialog _prgDlg = null;
	ProgressBar _prgBar = null;
	
	Timer _timer = null;
	
	// ! 高さ指定用Handler
	Handler _handler = new Handler();
	
	// DB用ヘルパー
	SearchHistoryHelper _historyHelper;
	SearchSiteListHelper _siteHelper;

	// ! 使用するデフォルトのサイトURL
	final String DEFAULT_SITE_URL = "http://dictionary.goo.ne.jp/smp/srch/ej3/@/m0u/"; 
	// ! 展開時の高さ(画面下からみた、全体の高さの割合)
	final double EXP_HEIGHT_RATE = 0.6;

	/**
	 * Wires up the database helpers, the inflated layout, the WebView client and every button
	 * listener; the panel's height is set only later, by startWebView or a user action.
	 */
	public WebBrowseView(Context context) {
		super(context);
		_parent = context;
		
		_historyHelper = new SearchHistoryHelper(_parent);
		_siteHelper = new SearchSiteListHelper(_parent);
		// Opens, and if needed creates, the history database as soon as the view is built.
		_historyHelper.getWritableDatabase();
		
		// SearchBox作成
		_webBrowser = ((Activity)_parent).getLayoutInflater().inflate(R.layout.web_browser, null); 
		addView(_webBrowser);

		// WebView
		_webView = (WebView)findViewById(R.id.webView);
		_webView.getSettings().setJavaScriptEnabled(true);
		// The default WebViewClient behaviour returns false from shouldOverrideUrlLoading, so
		// followed links stay inside this WebView.
		_webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URLの読み込みをオーバーライドする
				return super.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
				super.onPageStarted (view, url, favicon);
				// The progress bar is looked up lazily on the first page start and reused
				// afterwards.
				if ( _prgBar == null) {
					_prgBar = (ProgressBar)findViewById(R.id.webProgressBar);
				}
				
				_prgBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// プログレスバー消去
				if ( _prgBar != null ) {
					_prgBar.setVisibility(View.GONE);
				}

				// 保存されたオフセットの値を読み込む。
				SharedPreferences sp = _parent.getSharedPreferences(ResourceHelper.getSPKey(_parent), Context.MODE_PRIVATE);
				// The offset comes from the site chosen in the site dialog; with no stored value
				// the page is left at the top (0).
				int searchSiteOffsetY = sp.getInt(_parent.getString(R.string.key_sp_site_offset), 0);
				
				_webView.scrollTo(0, searchSiteOffsetY);
			}
			// Only dismisses and clears _prgDlg; the progress bar is not hidden here.
			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				if ( _prgDlg != null ) {
					_prgDlg.dismiss();
				}
				_prgDlg = null;
			}					
		});
		_webView.requestFocus(View.FOCUS_DOWN);
		// The WebView's touch handler only moves focus and returns false, so the WebView still
		// scrolls and follows links.
		_webView.setOnTouchListener(this);

		// 中のつまみ ( GripCenter )
		_imgGripCenter = (ImageView)findViewById(R.id.webGripL2);
		// Touches on the centre grip drive the drag-to-resize logic in onTouch.
		_imgGripCenter.setOnTouchListener(this);
		
		// 検索ボタン
		_btnSearch = (ImageButton)findViewById(R.id.webBtnSearch);
		_btnSearch.setOnClickListener(this);
		
		// Prev , Next ボタン
		_btnPrev = (ImageButton)findViewById(R.id.webBtnPrev);
		_btnPrev.setOnClickListener(this);
		_btnNext = (ImageButton)findViewById(R.id.webBtnNext);
		_btnNext.setOnClickListener(this);
		
		// Histories
		_btnHistory = (ImageButton)findViewById(R.id.webBtnHistory);
		_btnHistory.setOnClickListener(this);
		// Site
		_btnSite = (ImageButton)findViewById(R.id.webBtnSite);
		_btnSite.setOnClickListener(this);
		
		// Minimize
		_btnMinimize = (ImageView)findViewById(R.id.webGripR);
		_btnMinimize.setOnClickListener(this);

		// 入力ボックスを取得
		_editSearch = (EditText)findViewById(R.id.webEditSearch);
		// イベント設定
		_editSearch.setOnKeyListener(this);

	} // END CONSTRUCTOR
	
	/**
	 * Collapses the panel to just the grip and the search bar.
	 */
	public void startWebView() {
		minimize();
	}
	


	// ! 高さを指定する
	private void setHeight(final int heigth) {
		// ALIGN_PARENT_BOTTOM keeps the panel anchored to the bottom edge of the RelativeLayout it
		// sits in, so a height change moves only its top edge.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT , heigth );
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		setLayoutParams(lp);
	}
	
	// 最小化時の高さ(つまみ部分と検索ボックスの合計)
	public int getSearchBoxHeight() {
		// Minimized height is the sum of the grip row and search row heights as currently laid
		// out.
		RelativeLayout layoutGrip = (RelativeLayout)findViewById(R.id.webLayoutGrip);
		RelativeLayout layoutSearch = (RelativeLayout)findViewById(R.id.webLayoutSearch);
		
		return layoutGrip.getHeight() + layoutSearch.getHeight();
	}

	private void minimize() {
		setHeight(getSearchBoxHeight());
	}
	
	// 展開用Runnable
	private final Runnable r_expHeight = new Runnable(){
		// Expands the panel to 60 percent of the display height, truncated to an int; for a
		// 1280-pixel display that gives 768.
		public void run() {
			WindowManager wmWindowManager = (WindowManager) _parent.getSystemService(Context.WINDOW_SERVICE);
			Display display = wmWindowManager.getDefaultDisplay();
			@SuppressWarnings("deprecation")
			final int dispHeight = display.getHeight();
			setHeight((int)(dispHeight * EXP_HEIGHT_RATE ));
		}
	};
	
	/**
	 * タッチイベントハンドラ
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		// A touch-down on the WebView gives it focus, moving focus away from the search box.
		if ( v == _webView ) {
			if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
				MyLog.i(new Throwable() , "webView ");
				_webView.requestFocus();
			}
		} else if ( v == _imgGripCenter ) {
			// Only ACTION_MOVE changes the size; down records the start point, and up or cancel
			// just logs.
			switch ( event.getAction() ) {
			case MotionEvent.ACTION_DOWN:
				MyLog.v(new Throwable(), "_imgGripCenter : ACTION_DOWN ( " + event.getX() + "," + event.getY() + ")" );
				// Later moves are measured from this point.
				_start_y = event.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				MyLog.v(new Throwable(), "_imgGripCenter : ACTION_UP or ACTION_CANCEL( " + event.getX() + "," + event.getY() + ")" );
				break;
			case MotionEvent.ACTION_MOVE:
				MyLog.v(new Throwable(), "_imgGripCenter : ACTION_MOVE ( " + event.getX() + "," + event.getY() + ")" );

				final float y = event.getY();
				// Dragging down shrinks the panel and dragging up grows it; with height 400, start
				// 20 and move at 50 the finger went 30 down, so the new height is 370. Because the
				// grip moves with the panel's top edge, the start point stays a valid reference.
				final int targetH = this.getHeight() - (int)(y - _start_y);
				setHeight(targetH);
				break;
			}
			// Consuming every grip event keeps the gesture's later MOVE events coming to this
			// listener.
			ret = true;
		}
		
		return ret;
	} // End Touch Handler

	/**
	 * クリックハンドラ
	 */
	public void onClick(View v) {
		// The minimize control is an ImageView, handled here like the buttons.
		if ( v == _btnSearch ) {
			startSearch(v);
		} else if ( v == _btnPrev ) {
			_webView.goBack();
		} else if ( v == _btnNext ) {
			_webView.goForward();
		} else if ( v == _btnHistory ) {
			showSearchHistory();
		} else if ( v == _btnSite ) {
			showSiteSelecter();
		} else if( v == _btnMinimize ) {
			minimize();
		}
		
	} // End Click Handler
	
	// ! 検索ボックスのキーハンドラ
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean retVal = false;
		
		if ( v == _editSearch ) {
			// Only the key-down of Enter starts a search, so the matching key-up does not search a
			// second time; other keys are left to the EditText.
			if ( event.getAction() == KeyEvent.ACTION_DOWN ){
				if ( keyCode == KeyEvent.KEYCODE_ENTER ) {
		        	startSearch(v);
					retVal = true;
				}
			}
		}
		
		return retVal;
	}
	
	// ! 展開イベント
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		// A negative top means the panel has grown taller than its parent.
		if ( changed ) {
			if ( t < 0 ) {
				// Posted rather than applied at once, so the new height is set after the current
				// layout pass finishes.
				_handler.postDelayed(r_adjustHeight, 1);
			}
		}
	}
	/**
	 * Sets the height to the bottom coordinate so the top edge lands at the parent's top; with
	 * bottom 800 and top -100 the height becomes 800.
	 */
	private final Runnable r_adjustHeight = new Runnable(){
		public void run() {
			setHeight(WebBrowseView.this.getBottom());
		}
	};
	
	// 検索開始
	private void startSearch(View v) {
		// 入力文字列を取得
		final String searchText = _editSearch.getText().toString();

		// Urlを構築
		SharedPreferences sp = _parent.getSharedPreferences(ResourceHelper.getSPKey(_parent), Context.MODE_PRIVATE);
		String siteUrl = sp.getString(_parent.getString(R.string.key_sp_site_url), DEFAULT_SITE_URL );
		// @が存在するかどうか
		String searchUrl ;
		// When '@' occurs after the first character, every '@' is replaced by the encoded word;
		// otherwise the word is appended to the end. For "site/@/x" and the word "a b" the URL
		// becomes "site/a%20b/x".
		if ( siteUrl.indexOf("@") <= 0 ) {
			searchUrl   = siteUrl + Uri.encode(searchText); // 末尾に追加
			MyLog.i(new Throwable(), "Search URL 1= " + searchUrl);
		} else {
			searchUrl = siteUrl.replace("@", Uri.encode(searchText)); // 置き換え
			MyLog.i(new Throwable(), "Search URL 2= " + searchUrl);
		}
		
		// 検索
		_webView.loadUrl(searchUrl);

		// clearCache(true) also removes the WebView's on-disk cached files, not only the in-memory
		// cache.
		_webView.clearCache(true);
		
		// Every search adds its raw, unencoded text to the history database.
		_historyHelper.insert(searchText);
		
        // 検索ボタンをクリックしたときに、ソフトキーボードを隠す
		InputMethodManager inputMethodManager = (InputMethodManager) _parent.getSystemService(Context.INPUT_METHOD_SERVICE);    	        
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);   
        
        // 展開
		_handler.postDelayed(r_expHeight, 1);
		// The expand runnable is posted twice, after 1 ms and after 500 ms, and each run sets the
		// same 60-percent height again.
		_handler.postDelayed(r_expHeight, 500);
		
	} // End startSearch
	
	// Search History
	private void showSearchHistory() {

		MyLog.d(new Throwable(), " start" );
		
		List<String> words = new ArrayList<String>();
		List<Integer> ids = new ArrayList<Integer>();
		// read fills both lists and returns the row count; with no history a toast is shown
		// instead of an empty dialog.
		final int count = _historyHelper.read(ids, words);
		if ( count == 0 ) {
			Toast.makeText(_parent, _parent.getString(R.string.toast_error_search_history) , Toast.LENGTH_SHORT).show();
		} else {
			showHistorySelectDialog(words);
		}
		
	}// End showSearchHistory()

	/**
	 * Parallel lists filled by showSiteSelecter; index i of each list describes the site row at
	 * position i in the site dialog.
	 */
	private List<String> _siteNames;
	private List<String> _siteUrls;
	private List<Integer> _siteOffsets;
	/**
	 * Siteを選択する｡
	 */
	private void showSiteSelecter() {

		MyLog.d(new Throwable(), " start" );
		
		_siteNames = new ArrayList<String>();
		_siteUrls = new ArrayList<String>();
		List<Integer> ids = new ArrayList<Integer>();
		_siteOffsets = new ArrayList<Integer>();
		// Replaces the lists each time the selector opens, so positions always match the rows just
		// shown.
		final int count = _siteHelper.read( ids , _siteNames , _siteUrls , _siteOffsets);
		
		for ( int i = 0 ;  i < count; i++ ) {
			MyLog.d(new Throwable(), "id = " + String.valueOf(ids.get(i)) + " name= " + _siteNames.get(i) + "url = " + _siteUrls );
		}
		
		showSiteSelectDialog(_siteNames, _siteUrls);
		
	}// End showSiteSelecter()

	/**
	 * 単語選択ダイアログ表示
	 */
	private void showHistorySelectDialog( List<String> words ) {
		// Stores the list so onItemClick can map a clicked position back to its word.
		_words = words;
		
		// The dialog and its listeners are created once and reused, with the rows cleared and
		// refilled on each open.
		if ( _historyDlg == null ) {
			_historyDlg = new MyListDialog( _parent );
			_historyDlg.setListOnItemClickListener(this);
			_historyDlg.setListOnItemLongClickListener(this);
		}
		_historyDlg.setTitle( _parent.getString( R.string.web_history_dialog_title ) );
		_historyDlg.clearListItem();
		
		// 単語をListに追加
		int i;
		for ( i = 0; i < words.size(); ++i ) {
			MyListData data = new MyListData();
			data.setTitle( words.get(i) );
			_historyDlg.addListItem( data );
		}
		_historyDlg.showList();
	}// End showHistorySelectDialog();
	
	private void showSiteSelectDialog( List<String> site_name , List<String> site_url ) {
		if ( _siteDlg == null ) {
			_siteDlg = new MyListDialog( _parent );
			_siteDlg.setListOnItemClickListener(this);
			_siteDlg.setListOnItemLongClickListener(this);
		}
		_siteDlg.setTitle( _parent.getString( R.string.web_search_site_dialog_title ) );
		_siteDlg.clearListItem();
		
		// サイトをListに追加
		int i;
		SharedPreferences sp = _parent.getSharedPreferences(ResourceHelper.getSPKey(_parent), Context.MODE_PRIVATE);
		String searchUrl = sp.getString(_parent.getString(R.string.key_sp_site_url), DEFAULT_SITE_URL );
		for ( i = 0; i < site_name.size(); ++i ) {
			MyListData data = new MyListData();
			data.setTitle( site_name.get(i) );
			data.setInfo( site_url.get(i) );
			// The row whose URL equals the currently stored site URL is marked selected; with
			// nothing stored, a row matching DEFAULT_SITE_URL is marked.
			if ( searchUrl.equals(site_url.get(i)) ) {
				data.setSelected(true);
			} else {
				data.setSelected(false);
			}
			_siteDlg.addListItem( data );
		}
		
		// The trailing "add" row sits at position site_name.size(), one past the last site, and
		// has no info text.
		MyListData data = new MyListData();
		data.setTitle( _parent.getString(R.string.web_search_site_add) );
		_siteDlg.addListItem( data );
		
		_siteDlg.showList();
	}// End showSiteSelectDialog();

		
	/**
	 * 選択ダイアログ　クリックイベントハンドラ
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		
		ListView listView = (ListView)adapter;

		if ( _historyDlg != null ) {
			// A dialog is matched by the identity of its ListView, so only the dialog that owns
			// the clicked list reacts.
			if ( listView == _historyDlg.findViewById(R.id.ld_listContent)) { 
				_editSearch.setText(_words.get(position));
				_historyDlg.hide();
			} 
		} 
		
		if ( _siteDlg != null ) {
			if ( listView == _siteDlg.findViewById(R.id.ld_listContent)) { 
				// A position at or past the URL count can only be the trailing "add" row.
				if (  position >= _siteUrls.size() ) {
					// Add
					showSiteAddDialog();
				} else {
					SharedPreferences sp = _parent.getSharedPreferences(ResourceHelper.getSPKey(_parent), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString(_parent.getString(R.string.key_sp_site_url), _siteUrls.get(position)); 
		    		// The site URL and its scroll offset are saved together; startSearch and
		    		// onPageFinished read them back on the next search.
		    		editor.putInt(_parent.getString(R.string.key_sp_site_offset), _siteOffsets.get(position)); 
		    		editor.commit();

					_siteDlg.hide();
				}
			}
		}
		
	} // End onItemClick

	public boolean onItemLongClick(AdapterView<?> adapter, View view,int position, long id) {
		MyLog.d(new Throwable(), " LongClick" );
		// Stored but not read anywhere in the view's other methods.
		_longClickedPos = position;
		
		
		ListView listView = (ListView)adapter;

		if ( _historyDlg != null ) {
			if ( listView == _historyDlg.findViewById(R.id.ld_listContent)) { 
				// 長押ししたタイトルを取得する。
				AlertDialog.Builder builder = new AlertDialog.Builder(_parent);
				// The row title is the word itself, which is the key used to delete it from
				// history.
				_longClickedItemTitle = _historyDlg.getTitle(position);
				MyLog.d(new Throwable() , "title = " + _longClickedItemTitle );
				builder.setTitle(R.string.dialog_edit);
			    CharSequence[] listItems = {_parent.getString(R.string.dialog_delete)};
			    builder.setItems(listItems, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            switch ( which ) {
			            case 0: // Delete
			            	// 削除
			            	_historyHelper.delete(_longClickedItemTitle);
			            	// 一度閉じてから開きなおす
			        		_historyDlg.cancel();
			        		// Reopening after cancel rebuilds the list from the database; if the
			        		// last word was deleted, a toast appears instead.
			        		showSearchHistory();
			            	break;
			            default:
			            	break;
			            }
			        }
			    });
			    builder.create().show();
			} 
		} 
		
		if ( _siteDlg != null ) {
			if ( listView == _siteDlg.findViewById(R.id.ld_listContent)) { 
				// 中身全部を読み込む
				if ( _longClickedSiteData == null ) {
					// One Data object is reused for every long press and filled by readAt; the
					// edit dialog reads it later through the menu callback.
					_longClickedSiteData = new SearchSiteListHelper.Data();
				}
				// If readAt reports failure, only an error is logged and no menu is shown.
				if ( ! _siteHelper.readAt(position , _longClickedSiteData) )  {
					MyLog.e(new Throwable(), "read error!!!");
				} else {
					// 長押ししたタイトルを取得する。
					_longClickedItemTitle = _siteDlg.getTitle(position);

					// An editable value of 0 marks a site that cannot be changed; the user only
					// gets a message naming it.
					if ( _longClickedSiteData.editable == 0 ) {
						MyLog.e(new Throwable(), "Can't edit" );
						AlertDialog.Builder editErrordlg = new AlertDialog.Builder(_parent);
						editErrordlg.setMessage(_parent.getString(R.string.web_search_site_cant_edit) + "\n" + _longClickedItemTitle)
						.setPositiveButton("OK" , new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
							}
						});
						editErrordlg.show();						
					} else {
						MyLog.i(new Throwable(), "Name = " + _longClickedSiteData.name + " URL = " + _longClickedSiteData.url );
						AlertDialog.Builder builder = new AlertDialog.Builder(_parent);
						builder.setTitle(R.string.dialog_edit);
					    CharSequence[] listItems = {_parent.getString(R.string.dialog_edit), _parent.getString(R.string.dialog_delete)};
					    builder.setItems(listItems, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            switch ( which ) {
					            case 0: // Edit
									// 編集
					            	showSiteEditDialog(_longClickedSiteData);
					        		
					            	break;
					            case 1: // Delete
					            	// 削除
					            	// 確認する
					            	AlertDialog.Builder builder = new AlertDialog.Builder(_parent);
					            	builder.setMessage(_parent.getString(R.string.dialog_delete_site_confirm) + "\n" + _longClickedItemTitle)
											.setPositiveButton("Yes" , new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, final int id) {
													// The site is deleted by its displayed name, then
													// the selector is cancelled and reopened so its rows
													// and the parallel lists are rebuilt.
													_siteHelper.delete(_longClickedItemTitle);
													// 一度閉じてから開きなおす
													_siteDlg.cancel();
													showSiteSelecter();
												}
											})
											.setNegativeButton("Cancel" , new DialogInterface.OnClickListener() {
												public void onClick(final DialogInterface dialog, final int id) {
												}
											});
					            	builder.show();
					            	break;
					            default:
					            	break;
					            }
					        }
					    });
					    builder.create().show();
					}
				}
			} 
		} 

		return true;
	}// End onItemLongClick()

	/**
	 * サイト追加ダイアログを表示する。
	 */
	private void showSiteAddDialog() {
        // Each open builds a new Dialog; the shared EditText fields then point at that dialog's
        // inputs, which the OK handler reads.
        _siteEditDlg = new Dialog(_parent);
        _siteEditDlg.setContentView(R.layout.site_edit_panel);
        _siteEditDlg.setTitle(R.string.web_search_site_add);
        _titleEditText = (EditText)_siteEditDlg.findViewById(R.id.siteEditTextName);
        _titleEditText.setText("");
        _urlEditText = (EditText)_siteEditDlg.findViewById(R.id.siteEditTextUrl);
        _urlEditText.setText("");
        _offsetEditText = (EditText)_siteEditDlg.findViewById(R.id.siteEditTextOffset);
        _offsetEditText.setText( String.valueOf(0) );
        _siteEditDlg.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
        	public void onClick(final View v) {
        		String site_name = _titleEditText.getText().toString();
        		String site_url = _urlEditText.getText().toString();
        		// An empty offset field is stored as 0.
        		int site_offset = _offsetEditText.getText().length() == 0 ? 0 : Integer.parseInt(_offsetEditText.getText().toString());

        		// 値をDBに追加
        		_siteHelper.insert(site_name , site_url , site_offset);
        		
        		// ダイアログを閉じる。
        		_siteEditDlg.dismiss();
        		
        		// リストを閉じて再度読み込む。
        		_siteDlg.cancel();
        		// Cancelling and reopening the selector reloads the lists so the new site appears
        		// before the "add" row.
        		showSiteSelecter();
        	}});
        _siteEditDlg.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
        	public void onClick(final View v) {
        		_siteEditDlg.dismiss();
        	}});
        
        _siteEditDlg.show();
	}
	
	/**
	 * Id of the row being edited, captured when the edit dialog opens and removed on OK.
	 */
	int _siteEditeId = 0;
	/**
	 * Filled by readAt on each long press in the site dialog and passed to showSiteEditDialog from
	 * the edit menu.
	 */
	SearchSiteListHelper.Data _longClickedSiteData = null;
	/**
	 * サイト編集ダイアログを表示する。
	 */
	private void showSiteEditDialog( SearchSiteListHelper.Data data ) {
		// 編集
		
		_siteEditeId = data.id;
    	
        // Uses the same layout and shared EditText fields as the add dialog, pre-filled with the
        // stored name, URL and offset.
        _siteEditDlg = new Dialog(_parent);
        _siteEditDlg.setContentView(R.layout.site_edit_panel);
        _siteEditDlg.setTitle(R.string.dialog_edit);
        
        MyLog.d(new Throwable(), "data.name = " + data.name + " data.url = " + data.url );
        _titleEditText = (EditText)_siteEditDlg.findViewById(R.id.siteEditTextName);
        _titleEditText.setText(data.name);
        _urlEditText = (EditText)_siteEditDlg.findViewById(R.id.siteEditTextUrl);
        _urlEditText.setText(data.url);
        _offsetEditText = (EditText)_siteEditDlg.findViewById(R.id.siteEditTextOffset);
        _offsetEditText.setText( String.valueOf(data.offset) );
        _siteEditDlg.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
        	public void onClick(final View v) {
        		String site_name = _titleEditText.getText().toString();
        		String site_url = _urlEditText.getText().toString();
        		int site_offset = _offsetEditText.getText().length() == 0 ? 0 : Integer.parseInt(_offsetEditText.getText().toString());

        		// 値をDBに追加
        		_siteHelper.insert(site_name , site_url , site_offset);
        		// 編集前の値をDBから削除
        		_siteHelper.delete(_siteEditeId);
        		
        		// ダイアログを閉じる。
        		_siteEditDlg.dismiss();
        		// リストを閉じて再度読み込む。
        		_siteDlg.cancel();
        		showSiteSelecter();
        	}});
        _siteEditDlg.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
        	public void onClick(final View v) {
        		_siteEditDlg.dismiss();
        	}});
        
        _siteEditDlg.show();
	}
	
} // END CLASS
