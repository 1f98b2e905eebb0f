package jp.fenritor.ussy.activities;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import java.text.ParseException;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.AccelerationDialog;
import jp.fenritor.ussy.dialog.BookMarkSelectorDialog;
import jp.fenritor.ussy.dialog.FileSelectorDialog;
import jp.fenritor.ussy.filemanager.FileManagerBase;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.managers.RotationManager;
import jp.fenritor.ussy.shviewer.R;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.DisplayImageView.DisplayRegion;
import jp.fenritor.ussy.views.DisplayImageView.SpreadMode;
import jp.fenritor.ussy.views.MarkerControllerView;
import jp.fenritor.ussy.views.MarkerEditorView;
import jp.fenritor.ussy.views.MarkerScoringView;

public class MainViewerActivity extends Activity implements 
	AccelerationDialog.onAccelerationDialogListener
	, FileSelectorDialog.onFileSelectorListener
	, BookMarkSelectorDialog.onBookMarkSelectorListener
	, View.OnTouchListener
	, RotationManager.onRotationListener
	, MarkerControllerView.onMarkerControllerListener
	, View.OnClickListener
{
	DisplayImageView.ScalePolicy _adjustMode;
	DisplayImageView.InitialPosition _initialPosition;
	DisplayRegion _currentDisplayRegion;
	private int _indexJ;
	private int _indexE;
	boolean _linkEJindexFlag;
	int _currentLanguage;
	private FileManagerBase _fileManagerJ;
	private FileManagerBase _fileManagerE;
	private static DisplayImageView _displayImageView;
	private static ImageView _pageNextBtn;
	private static ImageView _pagePrevBtn;
	private static FrameLayout _sliderRView;
	private static FrameLayout _sliderLView;
	private static FrameLayout _sliderBView;
	private boolean _setupAnimationEnable;
	private String _setupScrollDirection;
	private String _setupVolumeBtn;
	private SpreadMode _setupSpreadMode;
	DialogHelper _dialogHelper;
	ResourceHelper _resHelper;
	private RotationManager _rotationManager;
	Handler _handler;
	private String MARKET_URL;
	private MarkerControllerView _markerControllerView;
	private MarkerEditorView _markerEditorView;
	private MarkerScoringView _markerScoringView;
	private MarkerManager _markerMgr;

	enum ANIMATION_KIND
	{
		ALPHA,
		SLIDE,
		ROTATE
	}
	enum BTN_STATE
	{
		UP,DOWN,SPECIAL
	}
	private ScaleGestureDetector _scaleGestureDetector;
	private GestureDetector _gestureDetector;
	boolean _longPressedFlag = false;
	ImageView _currentPageBtn;
	private final Runnable setPageBtnSpecialRunnable;

	private void displayNextImage(ANIMATION_KIND anim)
	{
		// In memory mode a page turn is refused while marking, and the current file's lines are
		// saved first. This must run before the indexes change, because getCurrentIndex() still
		// has to point at the page being left.
		if (_resHelper.isMemoryMode()) {
			if (_markerControllerView.isMarkingMode()) return;
			_markerMgr.saveLines(this, getCurrentFileManager().getFilePathAt(getCurrentIndex()), false);
		}
		// 多段見開き 左綴じ、その他のとき
		int indexJ = _indexJ;
		int indexE = _indexE;
		boolean isNextIndex = false;
		DisplayRegion preDisplayRegion = _currentDisplayRegion;
		// With a two-part spread, each file is shown in two halves before the index advances.
		// LEFT_TO_RIGHT shows LEFT then RIGHT, RIGHT_TO_LEFT shows RIGHT then LEFT. Any other mode
		// shows ALL and advances every time.
		if (_setupSpreadMode == SpreadMode.LEFT_TO_RIGHT) {
			if (_currentDisplayRegion == DisplayRegion.RIGHT) {
				_currentDisplayRegion = DisplayRegion.LEFT;
				isNextIndex = true;
			} else {
				_currentDisplayRegion = DisplayRegion.RIGHT;
			}
		} else if (_setupSpreadMode == SpreadMode.RIGHT_TO_LEFT) {
			if (_currentDisplayRegion == DisplayRegion.LEFT) {
				_currentDisplayRegion = DisplayRegion.RIGHT;
				isNextIndex = true;
			} else {
				_currentDisplayRegion = DisplayRegion.LEFT;
			}
		} else {
			_currentDisplayRegion = DisplayRegion.ALL;
			isNextIndex = true;
		}
		if (isNextIndex) {
			// When linked, both language indexes move together. Otherwise only the index of the
			// displayed language moves.
			if (_linkEJindexFlag) {
				indexJ++;
				indexE++;
			} else {
				if (_currentLanguage == 0) {
					indexJ++;
				} else {
					indexE++;
				}
			}
		}
		int index = getCurrentIndex(indexJ, indexE);
		int index_max = getMaxIndex();
		// Only the displayed language's index is checked against getMaxIndex(). At the end, the
		// region is rolled back and the end-of-file dialog is shown instead.
		if (index < index_max) {
			if (startDisplayImage(_currentLanguage, index, _adjustMode, _initialPosition)) {
				// 表示ができる場合はアニメーション処理
				if (_setupAnimationEnable) {
					switch (anim) {
						case ALPHA:
							_displayImageView.startAlphaAnimation();
							break;
						case SLIDE:
							if (_setupScrollDirection.equals(getString(R.string.val_direction_right))) {
								_displayImageView.startTranslateRightAnimation();
							} else {
								_displayImageView.startTranslateLeftAnimation();
							}
							break;
						case ROTATE:
							if (_setupScrollDirection.equals(getString(R.string.val_direction_right))) {
								_displayImageView.startRotateRightAnimation();
							} else {
								_displayImageView.startRotateLeftAnimation();
							}
							break;
					}
				}
			} else {
				showToast("Can't open " + index, Toast.LENGTH_SHORT);
			}
			// Each index is stored only while it is below its own file count. A shorter list
			// therefore stays on its last file while the other list keeps advancing.
			if (indexJ < _fileManagerJ.getFileNum()) {
				_indexJ = indexJ;
			}
			if (indexE < _fileManagerE.getFileNum()) {
				_indexE = indexE;
			}
			// Indexes and region are written even when the image failed to open, so the next
			// launch resumes after the failed page.
			_resHelper.putToSp(R.string.key_sp_index_j, _indexJ);
			_resHelper.putToSp(R.string.key_sp_index_e, _indexE);
			_resHelper.putToSp(R.string.key_sp_display_region, displayRegion2Int(_currentDisplayRegion));
			_resHelper.commitSp();
		} else {
			_currentDisplayRegion = preDisplayRegion;
			showOpenFileDialog(getString(R.string.dialog_end_file));
		}
	}
	/** 指定インデックスにジャンプ */
	private void displayAt(int targetIndex)
	{
		if (_resHelper.isMemoryMode()) {
			_markerMgr.saveLines(this, getCurrentFileManager().getFilePathAt(getCurrentIndex()), false);
		}
		endTutorial();
		hideTopScreen();
		// A jump always starts at the first half of the spread, using the same order as
		// displayNextImage.
		if (_setupSpreadMode == SpreadMode.LEFT_TO_RIGHT) {
			_currentDisplayRegion = DisplayRegion.LEFT;
		} else if (_setupSpreadMode == SpreadMode.RIGHT_TO_LEFT) {
			_currentDisplayRegion = DisplayRegion.RIGHT;
		} else {
			_currentDisplayRegion = DisplayRegion.ALL;
		}
		int indexJ;
		int indexE;
		// The linked index moves by the same offset as the target. For example, current 3 and
		// target 7 give an offset of 4, so the other index goes from 5 to 9.
		int indexMargine = targetIndex - getCurrentIndex();
		if (_currentLanguage == 0) {
			indexJ = targetIndex;
			if (_linkEJindexFlag) {
				indexE = _indexE + indexMargine;
			} else {
				indexE = _indexE;
			}
		} else {
			if (_linkEJindexFlag) {
				indexJ = _indexJ + indexMargine;
			} else {
				indexJ = _indexJ;
			}
			indexE = targetIndex;
		}
		// Both indexes are clamped to 0..fileNum-1. With 8 files, 9 becomes 7.
		if (indexJ < 0) {
			_indexJ = 0;
		} else if (indexJ > _fileManagerJ.getFileNum() - 1) {
			_indexJ = _fileManagerJ.getFileNum() - 1;
		} else {
			_indexJ = indexJ;
		}
		if (indexE < 0) {
			_indexE = 0;
		} else if (indexE > _fileManagerE.getFileNum() - 1) {
			_indexE = _fileManagerE.getFileNum() - 1;
		} else {
			_indexE = indexE;
		}
		int index = getCurrentIndex();
		if (!startDisplayImage(_currentLanguage, index, _adjustMode, _initialPosition)) {
			showToast("Can't open " + index, Toast.LENGTH_SHORT);
		}
		_resHelper.putToSp(R.string.key_sp_index_j, _indexJ);
		_resHelper.putToSp(R.string.key_sp_index_e, _indexE);
		_resHelper.commitSp();
	}
	/**
	 * 前画像表示処理
	 */
	private void displayPreviousImage(ANIMATION_KIND anim)
	{
		// Mirrors displayNextImage: marking blocks the turn, and lines are saved before the
		// indexes move.
		if (_resHelper.isMemoryMode()) {
			if (_markerControllerView.isMarkingMode()) return;
			_markerMgr.saveLines(this, getCurrentFileManager().getFilePathAt(getCurrentIndex()), false);
		}
		int indexJ = _indexJ;
		int indexE = _indexE;
		// 多段見開き 左綴じ、その他のとき
		DisplayRegion preDisplayRegion = _currentDisplayRegion;
		boolean isPrevIndex = false;
		if (_setupSpreadMode == SpreadMode.LEFT_TO_RIGHT) {
			if (_currentDisplayRegion == DisplayRegion.LEFT) {
				_currentDisplayRegion = DisplayRegion.RIGHT;
				isPrevIndex = true;
			} else {
				_currentDisplayRegion = DisplayRegion.LEFT;
			}
		} else if (_setupSpreadMode == SpreadMode.RIGHT_TO_LEFT) {
			if (_currentDisplayRegion == DisplayRegion.RIGHT) {
				_currentDisplayRegion = DisplayRegion.LEFT;
				isPrevIndex = true;
			} else {
				_currentDisplayRegion = DisplayRegion.RIGHT;
			}
		} else {
			_currentDisplayRegion = DisplayRegion.ALL;
			isPrevIndex = true;
		}
		if (isPrevIndex) {
			if (_linkEJindexFlag) {
				indexJ--;
				indexE--;
			} else {
				if (_currentLanguage == 0) {
					indexJ--;
				} else {
					indexE--;
				}
			}
		}
		int index = getCurrentIndex(indexJ, indexE);
		// Only the displayed language's index is checked here. Below 0, the region is restored and
		// a toast is shown.
		if (index >= 0) {
			if (startDisplayImage(_currentLanguage, index, _adjustMode, _initialPosition)) {
				if (_setupAnimationEnable) {
					switch (anim) {
						case ALPHA:
							_displayImageView.startAlphaAnimation();
							break;
						case SLIDE:
							// Comparing against the left value mirrors displayNextImage, so going
							// back animates opposite to going forward.
							if (_setupScrollDirection.equals(getString(R.string.val_direction_left))) {
								_displayImageView.startTranslateRightAnimation();
							} else {
								_displayImageView.startTranslateLeftAnimation();
							}
							break;
						case ROTATE:
							if (_setupScrollDirection.equals(getString(R.string.val_direction_left))) {
								_displayImageView.startRotateRightAnimation();
							} else {
								_displayImageView.startRotateLeftAnimation();
							}
							break;
					}
				}
			} else {
				showToast(getString(R.string.toast_cannot_open) + "(" + index + ")",
						Toast.LENGTH_SHORT);
			}
			_indexJ = indexJ;
			_indexE = indexE;
			_resHelper.putToSp(R.string.key_sp_index_j, _indexJ);
			_resHelper.putToSp(R.string.key_sp_index_e, _indexE);
			_resHelper.putToSp(R.string.key_sp_display_region, displayRegion2Int(_currentDisplayRegion));
			_resHelper.commitSp();
		} else {
			// 最初のファイルより前を指定しようとした場合
			showToast(R.string.toast_no_previous_image, Toast.LENGTH_SHORT);
			_currentDisplayRegion = preDisplayRegion;
		}
	}
	/**
	 * Stored in shared preferences as ALL=0, RIGHT=1, LEFT=2. int2DisplayRegion must keep the same
	 * mapping, and any unknown number reads back as ALL.
	 */
	private int displayRegion2Int(DisplayRegion displayRegion)
	{
		int num = 0;
		if (displayRegion == DisplayRegion.RIGHT) {
			num = 1;
		} else if (displayRegion == DisplayRegion.LEFT) {
			num = 2;
		}
		MyLog.v(this, "num = " + num);
		return num;
	}
	private DisplayRegion int2DisplayRegion(int num)
	{
		DisplayRegion displayRegion = DisplayRegion.ALL;
		if (num == 1) {
			displayRegion = DisplayRegion.RIGHT;
		} else if (num == 2) {
			displayRegion = DisplayRegion.LEFT;
		}
		MyLog.v(this, "num = " + num);
		return displayRegion;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		// The back key is checked in a fixed order: stop browsing, end tutorial or download, hide
		// the navigator, let the marker controller handle it. Only after all of these does the
		// activity finish. Returning false without calling super keeps the default back handling
		// from running.
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				// 自動送り中は停止して
				if (isBrowsing()) {
					stopBrowse();
					return super.dispatchKeyEvent(e);
				}
				// チュートリアル中はチュートリアルを終了するだけ
				if (isTutorial() || isDownload()) {
					endTutorial();
					return false;
				}
				if (isNavigator()) {
					hideNavigator();
					return false;
				}
				if (_resHelper.isMemoryMode()) {
					if (_markerControllerView.backKeyOperation()) return false;
				}
				_rotationManager.pause(false);
				int ratingDialogCnt = _resHelper.getIntFromSp(
						R.string.key_sp_rating_dialog_cnt, 0);
				String ratingDialogShowDate = _resHelper.getStringFromSp(
						R.string.key_sp_rating_dialog_show_date, "");
				String today = CommonUtil.getCurrentTimeStr("yyyy/MM/dd");
				int diffOfDate = 0;
				try {
					// If parsing fails, diffOfDate stays 0 and the rating dialog is not shown this
					// time.
					diffOfDate = CommonUtil.differenceDays(today, ratingDialogShowDate);
				} catch (ParseException pe) {
					pe.printStackTrace();
				}
				MyLog.i(this, "rating count = " + ratingDialogCnt
						+ " rating diff date = " + diffOfDate
						+ "ratingDialogShowDate = " + ratingDialogShowDate);
				// The dialog needs at least 2 days since it was last shown and at least 5 exits
				// counted. Showing it resets the count to 0 and records today.
				if (diffOfDate >= 2 && ratingDialogCnt >= 5) {
					_resHelper.putToSp(R.string.key_sp_rating_dialog_cnt, 0);
					_resHelper.putToSp(R.string.key_sp_rating_dialog_show_date, today);
					_resHelper.commitSp();
					// レーティングを促すダイアログ表示
					DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					};
					DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// -1 marks "already rated". The count is never incremented from -1 and
							// can never reach 5, so the dialog does not return.
							_resHelper.putToSp(R.string.key_sp_rating_dialog_cnt, -1);
							_resHelper.commitSp();
							finish();
						}
					};
					_dialogHelper.getMessageDialog(null,
							R.string.dialog_rating_message,
							R.string.dialog_rating_btn,
							_dialogHelper.getGotoGooglePlayListener(MARKET_URL),
							R.string.dialog_rating_btn_later,
							neutralListener,
							R.string.dialog_rating_btn_already,
							negativeListener).show();
					return false;
				} else {
					if (ratingDialogCnt != -1) {
						ratingDialogCnt++;
						_resHelper.putToSp(R.string.key_sp_rating_dialog_cnt, ratingDialogCnt);
						_resHelper.commitSp();
					}

					finish();
				}
			}
		} else if (e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			//ボリュームアップボタン
			if (_setupVolumeBtn.equals(getText(R.string.val_volume_button_page))) {
				// アクションが二回実行されてしまうので調整
				if (e.getAction() == KeyEvent.ACTION_DOWN) {
					doVibrate();
					displayNextImage(ANIMATION_KIND.SLIDE);
				}
				return true;
			} else if (_setupVolumeBtn.equals(getText(R.string.val_volume_button_zoom))) {
				// アクションが二回実行されてしまうので調整
				if (e.getAction() == KeyEvent.ACTION_DOWN) {
					// When zooming fails, the first image is shown again and a memory error is
					// reported.
					if (!_displayImageView.zoomUp(0.2f)) {
						displayFirstImage();
						showToast(R.string.toast_error_memory, Toast.LENGTH_LONG);
					}
				}
				return true;
			}
		} else if (e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			//ボリュームダウンボタン
			if (_setupVolumeBtn.equals(getText(R.string.val_volume_button_page))) {
				// アクションが二回実行されてしまうので調整
				if (e.getAction() == KeyEvent.ACTION_DOWN) {
					doVibrate();
					displayPreviousImage(ANIMATION_KIND.SLIDE);
				}
				return true;
			} else if (_setupVolumeBtn.equals(getText(R.string.val_volume_button_zoom))) {
				// アクションが二回実行されてしまうので調整
				if (e.getAction() == KeyEvent.ACTION_DOWN) {
					if (!_displayImageView.zoomDown(0.2f)) {
						displayFirstImage();
						showToast(R.string.toast_error_memory, Toast.LENGTH_LONG);
					}
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(e);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev)
	{
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Rotation handling is paused while a finger is down and resumed on UP or CANCEL.
				// A touch that starts outside the marker editor or scoring view disables that
				// view.
				_rotationManager.pause(true);
				if (_markerEditorView != null && v != _markerEditorView) {
					_markerEditorView.setEnable(false);
				}
				if (_markerScoringView != null && v != _markerScoringView) {
					_markerScoringView.setEnable(false);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_rotationManager.pause(false);
				break;
		}
		if (v == _pageNextBtn || v == _pagePrevBtn) {
			onTouchPageButton(v, ev);
		} else if (v == _sliderRView || v == _sliderLView) {
			onTouchSliderRL(v, ev);
		} else if (v == _sliderBView) {
			onTouchSliderB(v, ev);
		} else if (v == _displayImageView) {
			onTouchDisplayImageView(v, ev);
		}
		// Because of the short-circuit, the scale detector only sees the event when the gesture
		// detector did not consume it.
		if (!_gestureDetector.onTouchEvent(ev) && !_scaleGestureDetector.onTouchEvent(ev)) {
			return false;
		}
		return true;
	}

	private void onTouchPageButton(View v, MotionEvent ev)
	{
		// トップ画面表示中はページ送りしない
		if (isTopScreen()) {
			// 何もしない
		} else {
			final ImageView pageBtn = (ImageView) v;
			final float x = ev.getX();
			final float y = ev.getY();
			// Converts the touch point from button coordinates to parent coordinates, which is
			// where the button is placed when dragged.
			int btnX = (int) (pageBtn.getLeft() + x);
			int btnY = (int) (pageBtn.getTop() + y);
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					MyLog.v(this, "_pageNextBtn : ACTION_DOWN");
					_longPressedFlag = false;
					setPageBtnState(pageBtn, BTN_STATE.DOWN);
					_currentPageBtn = pageBtn;
					// After 1500 ms the runnable is run. While _longPressedFlag is set, moves drag
					// the button and release saves its position instead of turning the page.
					_handler.postDelayed(setPageBtnSpecialRunnable, 1500);
					break;
				}
				case MotionEvent.ACTION_UP: {
					if (_longPressedFlag) {
						setPageBtnPos(pageBtn, btnX, btnY);
						savePageBtnPos(pageBtn, btnX, btnY);
					} else {
						// A tap counts only if released inside the button's bounds.
						if (0 <= x && x < pageBtn.getWidth() && 0 <= y && y < pageBtn.getHeight()) {
							doVibrate();
							if (pageBtn == _pageNextBtn) {
								displayNextImage(ANIMATION_KIND.SLIDE);
							} else {
								displayPreviousImage(ANIMATION_KIND.SLIDE);
							}
						}
					}
				}
				// 下に続け
				case MotionEvent.ACTION_CANCEL: {
					MyLog.v(this, "_pageNextBtn : ACTION_UP or ACTION_CANCEL");
					setPageBtnState(pageBtn, BTN_STATE.UP);
					_longPressedFlag = false;
					_handler.removeCallbacks(setPageBtnSpecialRunnable);
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					MyLog.d(this, "pageBtn : ACTION_MOVE ( " + ev.getX() + "," + ev.getY() + ")");
					if (_longPressedFlag) {
						setPageBtnPos(pageBtn, btnX, btnY);
					} else {
						// Sliding off the button before the delay cancels the long press and
						// releases the button.
						if (x < 0 || pageBtn.getWidth() < x || y < 0 || pageBtn.getHeight() < y) {
							_handler.removeCallbacks(setPageBtnSpecialRunnable);
							setPageBtnState(pageBtn, BTN_STATE.UP);
						}
					}
					break;
				}
			}
		}
	}
}
