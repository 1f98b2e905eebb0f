package jp.fenritor.ussy.activities;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.AccelerationDialog;
import jp.fenritor.ussy.dialog.BookMarkSelectorDialog;
import jp.fenritor.ussy.dialog.FileSelectorDialog;
import jp.fenritor.ussy.filemanager.FileManagerBase;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.managers.RotationManager;
import jp.fenritor.ussy.shviewer.R;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.MarkerControllerView;
import jp.fenritor.ussy.views.MarkerEditorView;

public class MainViewerActivity extends Activity
implements AccelerationDialog.onAccelerationDialogListener,
		FileSelectorDialog.onFileSelectorListener,
		BookMarkSelectorDialog.onBookMarkSelectorListener,
		View.OnTouchListener,
		RotationManager.onRotationListener,
		MarkerControllerView.onMarkerControllerListener,
		View.OnClickListener
{
	/**
	 * Only ROTATE is passed in the code shown.
	 */
	enum ANIMATION_KIND {ALPHA,SLIDE,ROTATE};
	
	/**
	 * INHIBIT stops all drag movement; HORIZONTAL and VERTICAL lock the drag to one axis.
	 */
	enum MOVE_RESTRICTION {NONE,HORIZONTAL,VERTICAL,INHIBIT};
	
	MOVE_RESTRICTION _moveRestriction;
	
	int _currentLanguage;
	
	/**
	 * Display size in pixels; the touch thresholds and zoom rate are scaled by it.
	 */
	int _dispWidth;
	int _dispHeight;
	
	/**
	 * Static, so these are shared by every instance of this activity.
	 */
	private static DisplayImageView _displayImageView;
	
	private static FrameLayout _sliderLView;
	private static FrameLayout _sliderRView;
	
	private float _start_x;
	private float _start_y;

	boolean _scrollingFlag;
	boolean _movingFlag;
	boolean _moveFlippedFlag;
	
	boolean _scalingFlag;
	
	boolean _linkEJindexFlag;
	
	boolean _isTopScreenFlag;
	
	MenuItem _menuItemWebBrows;
	MenuItem _menuItemTopScreen;
	MenuItem _menuItemRotation;
	MenuItem _menuItemLanguage;
	MenuItem _menuItemLink;
	MenuItem _menuItemOpen;
	MenuItem _menuItemBookMark;
	MenuItem _menuItemAcceleration;
	MenuItem _menuItemPageJump;
	MenuItem _menuItemTutorial;
	MenuItem _menuItemDownload;
	MenuItem _menuItemFileOperation;
	MenuItem _menuItemMarker;
	MenuItem _menuItemCamera;
	MenuItem _menuItemProductKey;
	MenuItem _menuItemPR;
	MenuItem _menuItemSmartWatch;
	MenuItem _menuItemSetup;
	
	ResourceHelper _resHelper;
	
	boolean _isOnLine;
	
	float _down_point_x;
	float _down_point_y;
	
	/*--- スライダ用パラメータ。文字列＝表示文字列 ---*/
	private String _setupScrollDirection;		// スクロール方向。表示文字列
	private boolean _setupContScroll;		// 連続フリック
	private boolean _setupMoveRestriction;				// 移動量制限

	private String _setupSliderL;		// スライダL動作設定。表示文字列
	private String _setupSliderR;		// スライダR動作設定。表示文字列
	private String _setupSliderB;		// スライダB動作設定。表示文字列
	
	private float _moveSensitivity;		// 移動感度
	
	/*--- 各ビュー ---*/
	// マーカ設定
	private MarkerControllerView _markerControllerView;
	private MarkerEditorView _markerEditorView;
	private MarkerManager _markerMgr;					// マーカ設定管理
	
	/**
	 * 左右スライダのタッチイベントリスナ
	 */
	private void onTouchSliderRL(View v, MotionEvent ev){
		// Touches do nothing while the top screen is shown.
		if (isTopScreen()) {
			return;
		}
		// getAction() is compared unmasked, so secondary-pointer events match no case and are
		// ignored.
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			MyLog.v(this, "_sliderRLView : ACTION_DOWN ( " + ev.getX() + "," + ev.getY() + ")");
			
			_start_x = ev.getX();
			_start_y = ev.getY();
			
			setSliderRLPos(v, (int)_start_y);
			setSliderRLVisibility(v, true);
			_scrollingFlag = true;
			
			break;
			
		case MotionEvent.ACTION_MOVE:
			MyLog.v(this, "_sliderRLView : ACTION_MOVE ( " + ev.getX() + "," + ev.getY() + ")");
			if(!_scrollingFlag) break;
			float y = ev.getY();
			
			setSliderRLPos(v, (int)y);
			
			if((v == _sliderRView && _setupSliderR.equals(getString(R.string.val_slider_zoom))) ||
					(v == _sliderLView && _setupSliderL.equals(getString(R.string.val_slider_zoom)))){	// スライダ設定＝ズーム
				if(_start_y - y > 0.5f){	// ズーム方向＝上
					MyLog.v(this, "ZoomUp");
					
					// The zoom step is the drag relative to half the display height. For example,
					// a 50 px drag up on a 1000 px display gives 50/1000/0.5 = 0.1.
					float zoomRate = (float)(_start_y - y) / (float)_dispHeight / 0.5f;
					// If a zoom fails, the gesture ends and the first image is shown again.
					if(!_displayImageView.zoomUp(zoomRate)){	// ズーム指定のメモリ不足
						_scrollingFlag = false;
						displayFirstImage();
						showToast(R.string.toast_error_memory, Toast.LENGTH_LONG);
					}
					_start_y = y;
				}else if((y - _start_y) > 0.5f){	// ズーム方向＝下
					MyLog.v(this, "ZoomDown");
					
					float zoomRate = (float)(y - _start_y) / (float)_dispHeight / 0.5f;
					if(!_displayImageView.zoomDown(zoomRate)){	// ズーム指定のメモリ不足
						_scrollingFlag = false;
						displayFirstImage();
					}
					
				}
				// _start_y is replaced on every move, so each step uses only the motion since the
				// previous event and movement of 0.5 px or less is dropped rather than
				// accumulated.
				_start_y = y;
			}else if((v == _sliderRView && _setupSliderR.equals(getString(R.string.val_slider_scroll))) ||
					(v == _sliderLView && _setupSliderL.equals(getString(R.string.val_slider_scroll)))){	// スライダ設定＝上下スクロール
				// A finger moving up gives a positive vertical amount.
				_displayImageView.move(0, (int)(_start_y - y), 3f);
				
				_start_y = y;
			}
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			MyLog.v(this, "_sliderRView : ACTION_UP or ACTION_CANCEL( " + ev.getX() + "," + ev.getY() + ")");
			
			resetSliderRLPos(v);
			setSliderRLVisibility(v, false);
			_scrollingFlag = false;
			
			break;
		}
	}
	
	/**
	 * 下側スライダのタッチイベントリスナ
	 */
	private void onTouchSliderB(View v, MotionEvent ev){
		if(isTopScreen()){
			return;
		}
		float x;
		float y;
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			MyLog.v(this, "_sliderBView : ACTION_DOWN ( " + ev.getX() + "," + ev.getY() + ")");
			
			_start_x = ev.getX();
			_start_y = ev.getY();
			
			setSliderBPos(v, (int)_start_x);
			setSliderBVisibility(true);
			_scrollingFlag = true;
			
			break;
			
		case MotionEvent.ACTION_MOVE:
			MyLog.v(this, "_sliderBView : ACTION_MOVE ( " + ev.getX() + "," + ev.getY() + ")");
			if(!_scrollingFlag) break;
			
			x = ev.getX();
			y = ev.getY();
			
			// スライダを指に追従させる
			setSliderBPos(v, (int)x);
			
			// Coordinates are relative to the slider, so a negative y means the finger went above
			// it. The slider stops until a new DOWN.
			if(y < 0){	// スライダから外れたら復帰
				resetSliderBPos(v);
				setSliderBVisibility(false);
				_start_x = x;
				_start_y = y;
				_scrollingFlag = false;
				break;
			}
			
			if(_setupSliderB.equals(getString(R.string.val_slider_flip))){		// スライダ設定＝フリップ
				// A flip needs 70 px along the slider. Rebasing _start_x lets continuous flick
				// fire again for each further 70 px in one gesture.
				if(_start_x - x > 70){	// 右→左へ
					_start_x = x;
					doVibrate();

					// With the direction set to right, a right-to-left swipe goes back; with left
					// it goes forward. The left-to-right branch mirrors this.
					if(_setupScrollDirection.equals(getString(R.string.val_direction_right))){	// スクロール方向＝右
						displayPreviousImage(ANIMATION_KIND.ROTATE);
					}else{	// スクロール方向＝左
						displayNextImage(ANIMATION_KIND.ROTATE);
					}
					
					// Clearing _scrollingFlag makes later MOVEs of this gesture ignored until the
					// next DOWN.
					if(!_setupContScroll){	// 連続フリックオフ
						resetSliderBPos(v);
						setSliderBVisibility(false);
						_scrollingFlag = false;
					}
				}else if((x - _start_x) > 70){	// 左→右へ
					_start_x = x;
					doVibrate();
					
					if(_setupScrollDirection.equals(getString(R.string.val_direction_right))){	// スクロール方向＝右
						displayNextImage(ANIMATION_KIND.ROTATE);
					}else{	// スクロール方向＝左
						displayPreviousImage(ANIMATION_KIND.ROTATE);
					}
					
					if(!_setupContScroll){	// 連続フリックオフ
						resetSliderBPos(v);
						setSliderBVisibility(false);
						_scrollingFlag = false;
					}
				}
			}else if(_setupSliderB.equals(getString(R.string.val_slider_scroll))){	// スライダ設定＝左右スクロール
				// The sign is start minus current, the reverse of the direct drag on the image, so
				// the image moves against the finger.
				_displayImageView.move((int)(_start_x - x), 0, 3f);
				
				_start_x = x;
			}
			
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			MyLog.v(this, "_sliderBView : ACTION_UP or ACTION_CANCEL( " + ev.getX() + "," + ev.getY() + ")");

			resetSliderBPos(v);
			setSliderBVisibility(false);
			_scrollingFlag = false;
			
			break;
		}
	}
	
	/**
	 * メイン表示Viewのタッチイベントリスナ
	 */
	private void onTouchDisplayImageView(View v, MotionEvent ev){
		if(isTopScreen()){
			return;
		}
		
		// In memory mode, marking, copy and delete modes take every event, and a touch during
		// scaling is ignored entirely.
		if(_resHelper.isMemoryMode()){	// メモリ閲覧モード
			// Image files always use index 0; other types use the current page index.
			int currentIndex = 0;	// 作業対象ファイルインデックス。画像ファイルの場合は 常に"0" 
			if(getCurrentFileManager().getFileType() != FileManagerBase.FileType.IMAGE){	// 小説・電子書籍の場合
				currentIndex = getCurrentIndex();
			}

			if(_markerControllerView.isMarkingMode()){	// マーキングモード
				_markerControllerView.onTouchEventMarking(v, ev, currentIndex);
				return;
			}else if(_markerControllerView.isCopyMode()){	// コピーモード
				_markerControllerView.onTouchEventCopy(v, ev, currentIndex);
				return;
			}else if(_markerControllerView.isDeleteMode()){	// 削除モード
				_markerControllerView.onTouchEventDelete(v, ev, currentIndex);
				return;
			}else if(_scalingFlag){	// スケーリング中ならキャンセル
				return;
			}
		}
		
		float x = ev.getX();
		float y = ev.getY();

        switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			MyLog.v(this, "_displayImageView : ACTION_DOWN ( " + x + "," + y + ")");

			_movingFlag = true;
			_moveFlippedFlag = false;

			if(_resHelper.isMemoryMode()){	// メモリ閲覧モード
				int currentIndex = 0;	// 作業対象ファイルインデックス。画像ファイルの場合は 常に"0"

				if(getCurrentFileManager().getFileType() == FileManagerBase.FileType.IMAGE){
					// A DOWN within 20.0 of a marker line breaks out before the start point,
					// restriction and sliders are set, so those keep their values from the
					// previous gesture.
					currentIndex = _markerMgr.getOverlappedLine(0, x, y, 20.0);	// 線分番号を取得
					if(currentIndex != -1 ){
						_isOnLine = true;
						break;
					}
						_isOnLine = false;
				}else{
					currentIndex = getCurrentIndex();
					int lineNum = _markerMgr.getOverlappedLine(currentIndex, x, y, 20.0);	// 線分番号を取得
					if(lineNum != -1){
						_isOnLine = true;
						break;
					}else{
						_isOnLine = false;
					}
				}
			}
				_start_x = x;
				_start_y = y;

				_down_point_x=_start_x;
				_down_point_y=_start_y;

				_moveRestriction = MOVE_RESTRICTION.NONE;

				// The sliders are shown only while a finger is down on the image.
				setAllSliderVisibility(_movingFlag);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			MyLog.v(this, "_displayImageView : ACTION_UP or ACTION_CANCEL( " + ev.getX() + "," + ev.getY() + ")");
			setAllSliderVisibility(false);
			break;

		case MotionEvent.ACTION_MOVE:
			MyLog.v(this, "_displayImageView : ACTION_MOVE ( " + ev.getX() + "," + ev.getY() + ")");

			if(!_movingFlag) break;
			// INHIBIT blocks every move. Only a DOWN that is not on a marker line resets the
			// restriction to NONE.
			if(_moveRestriction==MOVE_RESTRICTION.INHIBIT) break;
			// No drag while the marker editor is enabled.
			if(_markerEditorView != null && _markerEditorView.isEnable()) break;
			
			// While the finger stays on a line, the image does not move. Once it leaves, the drag
			// continues below from the start point that the DOWN on the line left unchanged.
			if(_resHelper.isMemoryMode() && _isOnLine){	// 線の上を移動中
				if(_resHelper.isMemoryMode()){	// メモリ閲覧モード
					int currentIndex = 0;	// 作業対象ファイルインデックス。画像ファイルの場合は 常に"0"

					if(getCurrentFileManager().getFileType() == FileManagerBase.FileType.IMAGE){
						currentIndex = _markerMgr.getOverlappedLine(0, x, y, 20.0);	// 線分番号を取得
						if(currentIndex != -1 ){
							_isOnLine = true;
							break;
						}
							_isOnLine = false;
					}else{
						currentIndex = getCurrentIndex();
						int lineNum = _markerMgr.getOverlappedLine(currentIndex, x, y, 20.0);	// 線分番号を取得
						if(lineNum != -1){
							_isOnLine = true;
							break;
						}else{
							_isOnLine = false;
						}
					}
				}
			}
			
			// Thresholds scale with display width. At 1080 px: under 5.4 px (0.5%) nothing
			// happens, over 108 px (10%) in one event only moves the start point, and the axis
			// choice below waits for 32.4 px (3%). Distance is |dx|+|dy|.
			if(Math.abs(x-_start_x) + Math.abs(y-_start_y) < 0.5f * _dispWidth / 100f){	// 指の移動量が少量なので何もしない
			}else if(Math.abs(x-_start_x) + Math.abs(y-_start_y) > 10 * _dispWidth / 100f){	// 指の移動量が多量なので指の移動量制御をリセットする
				_start_x = x;
				_start_y = y;
				break;
			}else{
				if(_setupMoveRestriction){	// 上下左右移動量を制限により、絶対値の多い方で固定して動く
					if(_moveRestriction == MOVE_RESTRICTION.NONE){
						if(Math.abs(x-_start_x) + Math.abs(y-_start_y) < 3 * _dispWidth / 100f){	// 指の移動量がそこそこに多い場合のみ判断する
							break;
						}
						
						if(Math.abs(x - _start_x) > Math.abs(y - _start_y)){	// 水平移動優先
							_moveRestriction = MOVE_RESTRICTION.HORIZONTAL;
						}else{	// 垂直移動優先
							_moveRestriction = MOVE_RESTRICTION.VERTICAL;
						}
						
						// The event that picks the axis moves nothing; it only rebases the start
						// point.
						_start_x = x;
						_start_y = y;
						break;
					}else{
						// Once an axis is locked, it switches only when the other axis moves more
						// than three times as far. For example, dx 10 and dy 31 switch HORIZONTAL
						// to VERTICAL, while dy 30 does not.
						if(_moveRestriction == MOVE_RESTRICTION.HORIZONTAL && Math.abs(x - _start_x)*3 < Math.abs(y - _start_y)){	// 水平移動で垂直移動量が多いとき
							_moveRestriction = MOVE_RESTRICTION.VERTICAL;
						}else if(_moveRestriction == MOVE_RESTRICTION.VERTICAL && Math.abs(x - _start_x)> Math.abs(y - _start_y)*3){	// 垂直移動で水平移動量が多いとき
							_moveRestriction = MOVE_RESTRICTION.HORIZONTAL;
						}
					}
				}

				if(_moveRestriction == MOVE_RESTRICTION.HORIZONTAL){	// 水平移動優先
					_displayImageView.move((int)(x-_start_x),0, _moveSensitivity);
				}else if(_moveRestriction == MOVE_RESTRICTION.VERTICAL){	// 垂直移動優先
					_displayImageView.move(0,(int)(y-_start_y), _moveSensitivity);
				}else{	// 制限しない
					_displayImageView.move((int)(x-_start_x),(int)(y-_start_y), _moveSensitivity);
				}

				_start_x = x;
				_start_y = y;
			}

			break;
		}
	}

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);

    	// Items depend on the mode at the time this runs. Items that are not added stay null and
    	// are null-checked in onPrepareOptionsMenu.
    	MyLog.d(new Throwable(),"onCreateOptionsMenu");

    	// 「トップ画面表示」
    	_menuItemTopScreen =
    		menu.add(Menu.NONE, 13, 0, R.string.option_menu_top_screen)
    			.setIcon(R.drawable.ic_menu_top_screen);
    	
    	// _currentLanguage 0 means Japanese, and the item offers the other language.
    	if(_resHelper.isEJMode()){
	    	if(_currentLanguage == 0){	// 日本語
	    		// 「English」
		    	_menuItemLanguage =
		    		menu.add(Menu.NONE, 0, 0, R.string.option_menu_language_e)
		    			.setIcon(R.drawable.ic_menu_language_j_to_e);
	    	}else{	// 英語
	    		// 「日本語」
		    	_menuItemLanguage =
		    		menu.add(Menu.NONE, 0, 0, R.string.option_menu_language_j)
		    			.setIcon(R.drawable.ic_menu_language_e_to_j);
	    	}
    	}

        if(_resHelper.isEJMode()){
        	if(_linkEJindexFlag){
        		// 「日英リンク解除」
		    	_menuItemLink =
		    		menu.add(Menu.NONE, 1, 0, R.string.option_menu_unlink)
		    			.setIcon(R.drawable.ic_menu_unlink);
        	}else{
        		// 「日英リンク」
		    	_menuItemLink =
		    		menu.add(Menu.NONE, 1, 0, R.string.option_menu_link)
		    			.setIcon(R.drawable.ic_menu_link);
        	}
		}
		
        if(_resHelper.isEJMode()){
        	// 「Webブラウザ連携」
    		_menuItemWebBrows =
    			menu.add(Menu.NONE,9,0, R.string.option_menu_search)
    				.setIcon(android.R.drawable.ic_menu_search);
        }

        if(_resHelper.isMemoryMode()){	// メモリ閲覧モード
        	// 「メモリカメラ起動」
    		_menuItemCamera =
    			menu.add(Menu.NONE,14,0, R.string.option_menu_camera)
    				.setIcon(R.drawable.ic_menu_camera);
        }

    	// 「ファイルを開く」
    	_menuItemOpen =
    		menu.add(Menu.NONE,2,0, R.string.option_menu_open)
    			.setIcon(R.drawable.ic_menu_add);

    	// 「ブックマーク」
    	_menuItemBookMark =
    		menu.add(Menu.NONE,3,0, R.string.option_menu_bookmark)
    			.setIcon(R.drawable.ic_menu_bookmark);
    	
        if(!_resHelper.isMemoryMode()){	// ファイル閲覧モード
        	// 「加速度設定」
    		_menuItemAcceleration =
    			menu.add(Menu.NONE,4,0, R.string.option_menu_acceleration)
    				.setIcon(R.drawable.ic_menu_acceleration);
        }
    	
        if(!_resHelper.isMemoryMode()){	// ファイル閲覧モード
        	// 「スマートウォッチ」
    		_menuItemSmartWatch =
    			menu.add(Menu.NONE, 17, 0, R.string.option_menu_smartwatch)
    				.setIcon(R.drawable.ic_menu_watch);
        }

        // 「指定頁ヘ」
    	_menuItemPageJump =
    		menu.add(Menu.NONE,5,0, R.string.option_menu_page_jump)
    			.setIcon(R.drawable.ic_menu_goto);
    	
        // The title offers the opposite of the current rotation state.
        if(isAutoRotationEnable())	// オートローテーション許可
        	// 「画面回転禁止」
        	_menuItemRotation =
        		menu.add(Menu.NONE,11,0, R.string.option_menu_rotation_disable)
        			.setIcon(R.drawable.ic_menu_rotation_ng);
        else	// オートローテーション禁止
        	// 「画面回転許可」
        	_menuItemRotation =
        		menu.add(Menu.NONE,11,0, R.string.option_menu_rotation_enable)
        			.setIcon(R.drawable.ic_menu_rotation);
        
        if(!_resHelper.isMemoryMode()){	// メモリ閲覧モード以外
        	
	        if(isDownload()){	// ダウンロード中
	        	// 「ダウンロード終了」
	        	_menuItemDownload =
	        		menu.add(Menu.NONE,10,0, R.string.option_menu_download_end)
	        			.setIcon(R.drawable.ic_menu_download);
	        }else{	// 待機中
	        	// 「ダウンロード開始」
	        	_menuItemDownload =
	        		menu.add(Menu.NONE,10,0, R.string.option_menu_download)
	        			.setIcon(R.drawable.ic_menu_download);
	        }
        }
        
        if(_resHelper.isMemoryMode() && _markerControllerView!=null){
        	if(_markerControllerView.getVisibility() == View.VISIBLE){
        		// 「マーカOFF」
        		_menuItemMarker =
        			menu.add(Menu.NONE,12,0, R.string.option_menu_marker_off)
        				.setIcon(R.drawable.ic_menu_marker);
        	}else{
        		// 「マーカON」
        		_menuItemMarker =
        			menu.add(Menu.NONE,12,0, R.string.option_menu_marker_on)
        				.setIcon(R.drawable.ic_menu_marker);
        	}
        }
        
        if(_resHelper.isMemoryMode()){	// メモリ閲覧モードのみ
        	// 「ファイル操作」
    		_menuItemFileOperation =
    			menu.add(Menu.NONE,7,0, R.string.option_menu_file_operation)
    				.setIcon(R.drawable.ic_menu_file_operation);
        }
        
        // 「設定」
        _menuItemSetup =
        	menu.add(Menu.NONE,8,0, R.string.option_menu_setup)
        		.setIcon(android.R.drawable.ic_menu_preferences);

        // 「ガイド開始」
        if(isTutorial()){	// ガイド実行中
	        _menuItemTutorial =
	        	menu.add(Menu.NONE,6,0, R.string.option_menu_tutorial_end)
	        		.setIcon(R.drawable.ic_menu_tutorial);
        }else{	// ガイド停止中
	        _menuItemTutorial =
	        	menu.add(Menu.NONE,6,0, R.string.option_menu_tutorial)
	        		.setIcon(R.drawable.ic_menu_tutorial);
        }

        if(_resHelper.isMemoryMode() && !_resHelper.isKeyAuthed()){
        	// 「製品キー入力」
        	_menuItemProductKey =
        		menu.add(Menu.NONE,15,0, R.string.option_menu_productkey)
        			.setIcon(R.drawable.ic_menu_key);
        }
        
        // The package check runs only when the menu is built, so installing it later does not
        // remove the item.
        if(!_resHelper.isMemoryMode() && !CommonUtil.isPackageExist(this,"jp.fenritor.ussy.mydrillbookmaker")){	// マイ参考書アプリがインストールされていない場合のみ
        	// 「マイ参考書アプリを紹介」
	        _menuItemPR = menu.add(Menu.NONE,16,0,R.string.option_menu_pr).setIcon(R.drawable.ic_menu_pr);
        }
        
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Titles and icons are refreshed here because onCreateOptionsMenu builds the menu only
    	// once.
    	if(_menuItemLanguage != null){
	    	if(_currentLanguage == 0){	// 日本語
	    		// 「English」
	    		_menuItemLanguage.setIcon(R.drawable.ic_menu_language_j_to_e);
	    		_menuItemLanguage.setTitle(R.string.option_menu_language_e);
	    	}else{	// 英語
	    		// 「日本語」
	    		_menuItemLanguage.setIcon(R.drawable.ic_menu_language_e_to_j);
	    		_menuItemLanguage.setTitle(R.string.option_menu_language_j);
	    	}
    	}
    	
    	if(_menuItemLink != null){
        	if(_linkEJindexFlag){
        		_menuItemLink.setIcon(R.drawable.ic_menu_unlink);
        		_menuItemLink.setTitle(R.string.option_menu_unlink);
        	}else{
        		_menuItemLink.setIcon(R.drawable.ic_menu_link);
        		_menuItemLink.setTitle(R.string.option_menu_link);
        	}
    	}
    	
    	if(_menuItemTutorial!=null){
    		if(isTutorial()){
    			// ガイド実行中
    			_menuItemTutorial.setTitle(R.string.option_menu_tutorial_end);
    		}else{
    			_menuItemTutorial.setTitle(R.string.option_menu_tutorial);
    		}
    	}
    	
    	if(_menuItemDownload != null){
	        if(isDownload()){	// ダウンロード中
	        	// 「ダウンロード終了」
	        	_menuItemDownload.setTitle(R.string.option_menu_download_end);
	        }else{	// 待機中
	        	_menuItemDownload.setTitle(R.string.option_menu_download);
	        }
    	}
    	
    	if(_menuItemRotation != null){
	        if(isAutoRotationEnable()){	// オートローテーション許可
	        	// 「画面回転禁止」
	        	_menuItemRotation.setIcon(R.drawable.ic_menu_rotation_ng);
	        	_menuItemRotation.setTitle(R.string.option_menu_rotation_disable);
	        }else{	// オートローテーション禁止
	        	// 「画面回転許可」
	        	_menuItemRotation.setIcon(R.drawable.ic_menu_rotation);
	        	_menuItemRotation.setTitle(R.string.option_menu_rotation_enable);
	        }
    	}
    	
    	// This is the same condition under which the marker item is created.
    	if(_resHelper.isMemoryMode() && _markerControllerView!=null){
        	if(_markerControllerView.getVisibility() == View.VISIBLE){
        		// 「マーカOFF」
        		_menuItemMarker.setTitle(R.string.option_menu_marker_off);
        	}else{
        		// 「マーカON」
        		_menuItemMarker.setTitle(R.string.option_menu_marker_on);
        	}
        }
    	
    	// These three items are always created, so no null check is needed.
    	_menuItemTopScreen.setVisible(!_isTopScreenFlag);
    	_menuItemPageJump.setVisible(!_isTopScreenFlag);
    	_menuItemBookMark.setVisible(!_isTopScreenFlag);
    	
    	if(_resHelper.isMemoryMode()){	// メモリ閲覧モードのみ
    		_menuItemFileOperation.setVisible(!_isTopScreenFlag);
    		_menuItemMarker.setVisible(!_isTopScreenFlag);
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
}
