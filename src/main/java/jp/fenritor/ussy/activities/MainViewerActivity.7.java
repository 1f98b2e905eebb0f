package jp.fenritor.ussy.activities;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.AccelerationDialog;
import jp.fenritor.ussy.dialog.BookMarkSelectorDialog;
import jp.fenritor.ussy.dialog.FileSelectorDialog;
import jp.fenritor.ussy.filemanager.FileManagerBase;
import jp.fenritor.ussy.filemanager.FileManagerImages;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.BookMarkManager;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.managers.RotationManager;
import jp.fenritor.ussy.shviewer.R;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.MarkerControllerView;

/**
 * This class routes activity results by request code: 1001 is the open panel, 1002 setup, 1003
 * gallery, 1004 markers and 1005 camera.
 */
public class MainViewerActivity extends Activity implements
		AccelerationDialog.onAccelerationDialogListener, FileSelectorDialog.onFileSelectorListener,
		BookMarkSelectorDialog.onBookMarkSelectorListener, View.OnTouchListener,
		RotationManager.onRotationListener, MarkerControllerView.onMarkerControllerListener,
		View.OnClickListener {
	DisplayImageView.DisplayRegion _currentDisplayRegion;

	private RotationManager _rotationManager;
	private MarkerManager _markerMgr;

	private FileManagerImages _iManagerJ;
	private FileManagerBase _fileManagerJ;
	private FileManagerBase _fileManagerE;
	/**
	 * Page indices are kept per language, so switching language keeps each side's position.
	 */
	private int _indexE;
	private int _indexJ;
	int _currentLanguage;// 0: Japanese, 1: English
	private String _setupScrollDirection;
	private DisplayImageView.SpreadMode _setupSpreadMode; // 見開きの始まる位置
	private boolean _setupSafeMode;
	private String MARKET_URL;
	/**
	 * This is used when the camera result comes back without an intent.
	 */
	String _capturedImagePath;

	private static ImageView _pageNextBtn; // 次ページボタン
	private static ImageView _pagePrevBtn; // 前ページボタン
	private static WebView _tutorialView;
	private static View _tutorialLayout; // Tutorialレイアウトのレイアウト
	private static FrameLayout _sliderLView; // Pagerを引き出すボタン(左)
	private static FrameLayout _sliderRView; // Pagerを引き出すボタン(右)
	private MarkerControllerView _markerControllerView;

	BookMarkManager _bookMarkManager;
	BookMarkManager _historyManager;

	int _dispWidth;
	int _dispHeight;

	DialogHelper _dialogHelper;
	ResourceHelper _resHelper;

	boolean _isTutorial;
	boolean _isDownload;

	DisplayImageView.ScalePolicy _adjustMode;
	DisplayImageView.InitialPosition _initialPosition;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		MyLog.i(new Throwable(), "onActivityResult");
		Boolean needReload = false;
		switch (requestCode) {
		case 1001:
			if (resultCode == Activity.RESULT_OK) {
				endTutorial();
				hideTopScreen();
				String pathJ = intent.getStringExtra(getString(R.string.key_intent_path_j));
				String pathE = intent.getStringExtra(getString(R.string.key_intent_path_e));
				fileOpenDialogResult(pathJ, pathE);
			} else {
				if (resultCode == Activity.RESULT_CANCELED) {
					MyLog.d(new Throwable(), "Canceled");
				}
			}
			break;
		case 1002:
			MyLog.d(new Throwable(), "returns from  SETUP Panel");
			// Settings are re-read whatever the result code, so a cancelled setup panel still
			// applies changed preferences.
			needReload = getSettingValues();
			String selectedItem;
			if (resultCode == Activity.RESULT_OK) {
				selectedItem = intent.getStringExtra("setup_selected");
				if (selectedItem != null) {
					if (selectedItem.equals(getString(R.string.key_setup_page_jump))) {
						MyLog.d(new Throwable(), "Page Jump is selected");
						showPageSelectDialog();
					} else if (selectedItem.equals(getString(R.string.key_setup_tutorial))) {
						MyLog.d(new Throwable(), "Tutorial is selected");
						startTutorial();
					} else if (selectedItem.equals(getString(R.string.key_setup_acceleration))) {
						MyLog.d(new Throwable(), "Acceleration is selected");
						showAccelerationDialog();
					} else if (selectedItem.equals(getString(R.string.key_setup_reset_settings))) {
						MyLog.d(new Throwable(), "Settings reset is selected");
						showSettingsResetDialog();
					} else if (selectedItem.equals(getString(R.string.key_setup_rate_this_app))) {
						MyLog.d(new Throwable(), "Settings rating is selected");
						Intent i = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse(MARKET_URL));
						try {
							startActivity(i);
							// The count is stored only when the market activity actually started;
							// if startActivity throws, it is left untouched.
							_resHelper.putToSp(R.string.key_sp_rating_dialog_cnt, -1);
							_resHelper.commitSp();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// The reload keeps the current page, using getCurrentIndex, and passes _adjustMode as
			// it is.
			if (needReload) {
				startDisplayImage(_currentLanguage, getCurrentIndex(),
						_adjustMode, _initialPosition);
			}
			break;
		case 1003:
			MyLog.i(new Throwable(), "Get image from GALLERY");
			if (resultCode == Activity.RESULT_OK) {
				if (intent == null) {
					MyLog.w(this, "intent = null");
					Toast.makeText(this, getString(R.string.fatal_error), Toast.LENGTH_LONG).show();
					break;
				}
				endTutorial();
				hideTopScreen();
				String filePath;
				Uri uri = intent.getData();
				if (uri == null) {
					Toast.makeText(this, getString(R.string.fatal_error), Toast.LENGTH_LONG).show();
					break;
				}
				filePath = getFilePathFromUri(this, uri);

				MyLog.d(new Throwable(), "file Path = " + filePath);
				fileOpenDialogResult(filePath, filePath);
			} else {
				MyLog.w(this, "resultCode = " + resultCode);
			}
			break;
		// TODO refactor
		case 1005:
			MyLog.i(new Throwable(), "Get image from CAMERA");
			if (resultCode == Activity.RESULT_OK) {
				// A camera result may carry no intent. The image is then looked for at
				// _capturedImagePath, which has to be set before the camera is launched.
				if (intent == null) {
					MyLog.w(new Throwable(), "intent = null");
					File f = new File(_capturedImagePath);
					MyLog.i(this, "_capturedImagePath = " + _capturedImagePath);
					if (f.exists()) {
						fileOpenDialogResult(_capturedImagePath, _capturedImagePath);
						showRenameCurrentFileDialog();
					} else {
						_dialogHelper.getSimpleAalertDialog(null, R.string.dialog_camera_error, R.string.btn_ok).show();
					}
					break;
				}
				endTutorial();
				hideTopScreen();
				Uri uri = intent.getData();
				if (uri == null) {
					_dialogHelper.getSimpleAalertDialog(null, R.string.dialog_camera_error, R.string.btn_ok).show();
					break;
				}
				String filePath = getFilePathFromUri(this, uri);

				MyLog.d(new Throwable(), "file Path = " + filePath);
				fileOpenDialogResult(filePath, filePath);
				showRenameCurrentFileDialog();
			} else {
				MyLog.w(this, "resultCode = " + resultCode);
			}
			break;
		case 1004:
			// Only a non-OK result in memory mode reloads the marker settings.
			if (resultCode != Activity.RESULT_OK && _resHelper.isMemoryMode()) {
				if (_markerControllerView != null)
					_markerControllerView.getMarkerSettings();
			}
			break;
		default:
			break;
		}
	}

	private void updatePageBtnPos(String pageBtnPos) {
		int pageNextBtnX = 0;
		int pagePrevBtnX = 0;
		int pageNextBtnY = 0;
		int pagePrevBtnY = 0;
		if (_setupScrollDirection.equals(getString(R.string.val_direction_right))) {
			// The next button sits on the side the pages advance toward, half its width inside the
			// slider. For example, with a display width of 800, a button width of 100 and a slider
			// width of 40: next X = 800 - 50 - 40 = 710 and prev X = 50 + 40 = 90.
			pageNextBtnX = _dispWidth
					- _pageNextBtn.getWidth() / 2
					- _sliderRView.getWidth();
			pagePrevBtnX = _pagePrevBtn.getWidth() / 2 + _sliderLView.getWidth();
		} else {
			pageNextBtnX = _pageNextBtn.getWidth() / 2 + _sliderLView.getWidth();
			pagePrevBtnX = _dispWidth
					- _pagePrevBtn.getWidth() / 2
					- _sliderRView.getWidth();
		}
		// If the position value matches none of the three, both Y values stay 0.
		if (pageBtnPos.equals(getString(R.string.val_page_btn_pos_t))) {
			pageNextBtnY = _pageNextBtn.getHeight();
			pagePrevBtnY = _pagePrevBtn.getHeight();
		} else if (pageBtnPos.equals(getString(R.string.val_page_btn_pos_c))) {
			pageNextBtnY = pagePrevBtnY = _dispHeight / 2;
		} else if (pageBtnPos.equals(getString(R.string.val_page_btn_pos_b))) {
			pageNextBtnY = _dispHeight - _pageNextBtn.getHeight();
			pagePrevBtnY = _dispHeight - _pagePrevBtn.getHeight();
		}
		// ボタン移動
		if (pageNextBtnX != 0 || pagePrevBtnX != 0 || pageNextBtnY != 0
				|| pagePrevBtnY != 0) {
			// Window移動
			setPageBtnPos(_pageNextBtn, pageNextBtnX, pageNextBtnY);
			// Nothing is moved or saved only when all four coordinates are 0, which needs the
			// display width and the view sizes all to be 0.
			setPageBtnPos(_pagePrevBtn, pagePrevBtnX, pagePrevBtnY);
			// 座標を保存
			savePageBtnPos(_pageNextBtn, pageNextBtnX, pageNextBtnY);
			savePageBtnPos(_pagePrevBtn, pagePrevBtnX, pagePrevBtnY);
		}
	}

	// TODO DOWNLOAD/TUTORIALを共通化するか否か
	private void startTutorial() {
		_tutorialView.loadUrl(getString(R.string.tutorial_url));
		_tutorialView.clearCache(true);
		_tutorialLayout.setVisibility(View.VISIBLE);
		// The tutorial and download flags are kept mutually exclusive. Rotation stays paused until
		// endTutorial.
		_isTutorial = true;
		_isDownload = false;
		_rotationManager.pause(true);
	}

	private void endTutorial() {
		_tutorialLayout.setVisibility(View.INVISIBLE);
		_isTutorial = false;
		_isDownload = false;
		_rotationManager.pause(false);
	}

	@SuppressWarnings("unused")
	private boolean isTutorial() {
		return _isTutorial && _tutorialView.getVisibility() == View.VISIBLE;
	}

	@SuppressWarnings("unused")
	private void showDownload() {
		MyLog.d(new Throwable(), "showDownload");
		_tutorialView.loadUrl(getString(R.string.download_url));
		_tutorialView.clearCache(true);
		_tutorialLayout.setVisibility(View.VISIBLE);
		_isDownload = true;
		_isTutorial = false;
		_rotationManager.pause(true);
	}

	private boolean isDownload() {
		// The flag alone is not enough; the web view must also still be visible.
		return _isDownload && _tutorialView.getVisibility() == View.VISIBLE;
	}

	private void showOpenMethodSelectDialog() {
		final String[] listItems = { getString(R.string.dialog_open_file_method_explorer),
				getString(R.string.dialog_open_file_method_bookmark),
				getString(R.string.dialog_open_file_method_gallery),
				getString(R.string.dialog_open_file_method_history) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.option_menu_open);
		builder.setItems(listItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// These cases must stay in the same order as listItems.
				switch (which) {
				case 0: // File Open
					showFileOpenDialog();
					break;
				case 1: // BookMark
					openBookMark();
					break;
				case 2: //gallery
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					// The picked image comes back in onActivityResult under request 1003.
					MainViewerActivity.this.startActivityForResult(intent, 1003);
					break;
				case 3: //History
					openHistory();
					break;
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	private void showFileOpenDialog() {
		// In EJ mode both paths go to the panel, whose result returns as request 1001. Otherwise
		// the single-file dialog is used with rotation paused.
		if (_resHelper.isEJMode()) {
			Intent newIntent = new Intent(MainViewerActivity.this, OpenFilesPanelActivity.class);
			newIntent.putExtra(getString(R.string.key_intent_path_j), _fileManagerJ.getFilePath());
			newIntent.putExtra(getString(R.string.key_intent_path_e), _fileManagerE.getFilePath());
			newIntent.putExtra(getString(R.string.key_intent_safemode), _setupSafeMode);
			MainViewerActivity.this.startActivityForResult(newIntent, 1001);
		} else {
			_rotationManager.pause(true);
			FileSelectorDialog dlg = new jp.fenritor.ussy.dialog.FileSelectorDialog(this);
			dlg.setOnFileSelectorDialogListener(this);
			dlg.setDirectorySelect(false);
			dlg.setSafeMode(_setupSafeMode);
			dlg.setFilters(OpenFilesPanelActivity.FILTERS);
			String path = _fileManagerJ.getFilePath();
			// A path of length 0 or 1, such as "" or "/", falls back to external storage.
			if (path.length() <= 1)
				path = Environment.getExternalStorageDirectory().toString();
			File defaultPath = new File(path);
			// A file is preselected only when the stored path is a file rather than a directory.
			if (defaultPath.isFile())
				dlg.setSelectdFile(defaultPath);

			dlg.show(defaultPath.getAbsolutePath(), path);
		}
	}

	private void fileOpenDialogResult(String filePathJ, String filePathE) {
		// openFile must run first, so that the history entry below gets the indices it has just
		// set.
		openFile(filePathJ, filePathE);
		if (_resHelper.isMemoryMode()) {
			Boolean isChecked = _resHelper.getBooleanFromSpForSettings(R.string.key_setup_navigator_enable, true);
			if (isChecked) {
				showNavigator();
			}
		}
		_rotationManager.pause(false);
		// Any language other than 0 is recorded as "E".
		String currentLanguageForHistory = _currentLanguage == 0 ? "J" : "E";
		_historyManager.addHistory(filePathJ, filePathE, _indexJ, _indexE, currentLanguageForHistory);
	}

	public void openFile(String pathJ, String pathE) {
		endTutorial();
		hideTopScreen();
		// Both changed flags must be taken before setFilePath, because afterwards the managers
		// report the new paths and both flags would read false. Reopening the same path keeps that
		// side's page index and display region. Both paths must be non-null, since equals is
		// called on them.
		boolean isChangedJ = true;
		boolean isChangedE = true;
		if (pathJ.equals(_fileManagerJ.getFilePath()))
			isChangedJ = false;
		if (pathE.equals(_fileManagerE.getFilePath()))
			isChangedE = false;
		setFilePath(pathJ, pathE);
		if (isChangedJ)
			_indexJ = _fileManagerJ.getStartIndex();
		if (isChangedE)
			_indexE = _fileManagerE.getStartIndex();
		if (isChangedJ || isChangedE) {
			if (_setupSpreadMode == DisplayImageView.SpreadMode.LEFT_TO_RIGHT) {
				_currentDisplayRegion = DisplayImageView.DisplayRegion.LEFT;
			} else if (_setupSpreadMode == DisplayImageView.SpreadMode.RIGHT_TO_LEFT) {
				_currentDisplayRegion = DisplayImageView.DisplayRegion.RIGHT;
			} else {
				_currentDisplayRegion = DisplayImageView.DisplayRegion.ALL;
			}
		}
		// This is read after the index reset above, so a changed file opens at its start index.
		int index = getCurrentIndex();
		// A freshly opened file has no earlier scale to reuse, so PREVIOUS becomes FIT_AUTO here.
		// The settings reload in onActivityResult passes _adjustMode unchanged.
		DisplayImageView.ScalePolicy adjustMode = (_adjustMode == DisplayImageView.ScalePolicy.PREVIOUS) ?
				DisplayImageView.ScalePolicy.FIT_AUTO : _adjustMode;
		startDisplayImage(_currentLanguage, index, adjustMode, _initialPosition);
		if (_resHelper.isMemoryMode()) {
			String path = getCurrentFileManager().getFilePathAt(getCurrentIndex());
			_markerMgr.loadLines(this, path);
		}
		// Only changed values are written, so an unchanged side keeps its saved index. The single
		// commit below persists everything at once.
		if (isChangedJ)
			_resHelper.putToSp(R.string.key_sp_path_j, pathJ);
		if (isChangedE)
			_resHelper.putToSp(R.string.key_sp_path_e, pathE);
		if (isChangedJ)
			_resHelper.putToSp(R.string.key_sp_index_j, _indexJ);
		if (isChangedE)
			_resHelper.putToSp(R.string.key_sp_index_e, _indexE);
		if (isChangedJ || isChangedE)
			_resHelper.putToSp(R.string.key_sp_display_region, displayRegion2Int(_currentDisplayRegion));

		_resHelper.commitSp();
	}
	
    private void openBookMark() {
        BookMarkSelectorDialog dlg = new BookMarkSelectorDialog(this, _bookMarkManager);
        dlg.setOnBookMarkSelectorDialogListener(this);
        dlg.show(getString(R.string.dialog_select_bookmark));
        MyLog.v(new Throwable());
    }

    private void openHistory() {
        BookMarkSelectorDialog dlg = new BookMarkSelectorDialog(this, _historyManager);
        dlg.setHistoryMode(true);
        dlg.setOnBookMarkSelectorDialogListener(this);
        dlg.show(getString(R.string.dialog_select_history));
        MyLog.v(new Throwable());
    }

	private void showOpenFileDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so one of the buttons must be chosen. Open and Cancel
		// resume rotation; Tutorial leaves it paused through startTutorial.
		builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.dialog_open_failure_open,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						_rotationManager.pause(false);
						showOpenMethodSelectDialog();
					}
				}).setNegativeButton(R.string.dialog_open_failure_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						_rotationManager.pause(false);
						dialog.cancel();
					}
				}).setNeutralButton(R.string.dialog_open_failure_tutorial,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startTutorial();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
		// Rotation is paused only after the dialog is shown; each button handler resumes it.
		_rotationManager.pause(true);
	}

    private void showCreateBookMarkDialog() {
        MyLog.d(new Throwable(), "showCreateBookMarkDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.option_menu_bookmark);
        builder.setMessage(R.string.dialog_bookmark);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                endTutorial();
                hideTopScreen();
                String currentLanguageForBookMark = _currentLanguage == 0 ? "J" : "E";
                String saveFileJ, saveFileE;
                int saveIndexJ, saveIndexE;
                // This compares references: it is true only when the J manager is the image
                // manager itself. In that case the bookmark stores each current image's own path
                // with index 0; otherwise it stores the container paths and the page indices.
                if (_fileManagerJ == _iManagerJ) {
                    saveFileJ = _fileManagerJ.getFilePathAt(_indexJ);
                    saveFileE = _fileManagerE.getFilePathAt(_indexE);
                    saveIndexJ = 0;
                    saveIndexE = 0;
                } else {
                    saveFileJ = _fileManagerJ.getFilePath();
                    saveFileE = _fileManagerE.getFilePath();
                    saveIndexJ = _indexJ;
                    saveIndexE = _indexE;
                }
                if (_bookMarkManager.addBookMark(saveFileJ, saveFileE,
                        saveIndexJ, saveIndexE, currentLanguageForBookMark)) {
                    showToast(R.string.toast_create_bookmark_done, Toast.LENGTH_SHORT);
                } else {
                    showToast(R.string.toast_error_create_bookmark, Toast.LENGTH_SHORT);
                }
                _rotationManager.pause(false);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                _rotationManager.pause(false);
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        // Both buttons resume the rotation paused here.
        _rotationManager.pause(true);
    }

    private void showSettingsResetDialog() {
        MyLog.d(new Throwable(), "showSettingsResetDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_reset_settings))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        _resHelper.resetSp();
                        _resHelper.resetSpOfSettings();
                        convertSettingValue();
                        // Passing true re-reads the defaults, so the preferences just cleared get
                        // their default values again.
                        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.pref, true);
                        // The activity restarts with transitions of 0 on both sides, so the reset
                        // looks like an in-place reload.
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(getIntent());
                        overridePendingTransition(0, 0);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        _rotationManager.pause(true);
    }
}
