package jp.fenritor.ussy.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.fenritor.ussy.common.CommonUtil;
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

public class MainViewerActivity extends Activity implements
		AccelerationDialog.onAccelerationDialogListener,
		FileSelectorDialog.onFileSelectorListener,
		BookMarkSelectorDialog.onBookMarkSelectorListener,
		View.OnTouchListener, RotationManager.onRotationListener,
		MarkerControllerView.onMarkerControllerListener, View.OnClickListener {

	private static FrameLayout _sliderLView;
	private static FrameLayout _sliderRView;
	private static FrameLayout _sliderBView;

	private int _indexJ;
	private int _indexE;
	private String _encKey;

	DialogHelper _dialogHelper;
	private boolean _setupMoveRestriction;
	private Messenger _ServiceMessenger;
	private Messenger _SelfMessenger;
	int _currentLanguage;
	enum ANIMATION_KIND {ALPHA, SLIDE, ROTATE}
	private RotationManager _rotationManager;
	Uri _capturedImageUri;
	String _capturedImagePath;
	BroadcastReceiver _receiver;
	
	private int _smartExtensionPosX;
	private int _smartExtensionPosY;
	DisplayImageView.ScalePolicy _adjustMode;
	private FileManagerImages _iManagerJ;
	DisplayImageView.InitialPosition _initialPosition;

	@Override
	public void onClickAccelerationOK() {
		updateAccelerationSettings();
	}

	@Override
	public void onClickBookMarkList(final String pathJ, final String pathE, int indexJ,
			int indexE, String language, final String date, boolean isScoreMode) {
		_indexJ = indexJ;
		_indexE = indexE;
		if (_resHelper.isEJMode()) {
			_currentLanguage = language.equals("J") ? 0 : 1;
		}
		setFilePath(pathJ, pathE);

		MyLog.d(new Throwable(), "indexJ = " + _indexJ + " indexE = " + _indexE + " language = " + _currentLanguage + " pathJ = " + pathJ + " pathE = " + pathE);
		if (_resHelper.isMemoryMode()) {
			final String path;
			final int index;
			if (_fileManagerJ == _iManagerJ) {
				path = _fileManagerJ.getFilePathAt(_indexJ);
				index = 0;
			} else {
				path = _fileManagerJ.getFilePath();
				index = _indexJ;
			}
			_markerMgr.loadLines(this, path);
			if (isScoreMode) {
				final String pathE2 = path;
				final int indexE2 = index;
				final Context activity = this;
				_dialogHelper.getSimpleSelectDialog(null,
						R.string.dialog_scoring_history_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								if (_markerMgr.hasHistory(activity, pathE2, indexE2, date)) {
									_markerMgr.loadHistory(activity, pathE2, indexE2, date);
								} else {
									showToast(R.string.toast_error_load_scoring_history, Toast.LENGTH_SHORT);
								}
							}
						},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								_rotationManager.pause(false);
								dialog.cancel();
							}
						}).show();
			}			
		}
		final int index = getCurrentIndex();
		DisplayImageView.ScalePolicy sPolicy;
		if (_adjustMode == DisplayImageView.ScalePolicy.PREVIOUS) {
			sPolicy = DisplayImageView.ScalePolicy.FIT_AUTO;
		} else {
			sPolicy = _adjustMode;
		}
		startDisplayImage(_currentLanguage, index, sPolicy,
				_initialPosition
				);

		_resHelper.putToSp(R.string.key_sp_path_j, pathJ);
		_resHelper.putToSp(R.string.key_sp_path_e, pathE);
		_resHelper.putToSp(R.string.key_sp_index_j, _indexJ);
		_resHelper.putToSp(R.string.key_sp_index_e, _indexE);
		_resHelper.putToSp(R.string.key_sp_language, _currentLanguage);
		_resHelper.commitSp();
		final String languageCode = (_currentLanguage == 0) ? "J" : "E";
		_historyManager.addHistory(pathJ, pathE, _indexJ, _indexE, languageCode);
	}

	@Override
	public void onDeleteScoringHistory(final String pathJ,
			final int indexJ, final String date) {
		_markerMgr.deleteHistory(this, pathJ, indexJ, date);
	}

	private static String getFilePathFromUri(Context context, Uri uri) {
		String path = uri.getEncodedPath();
		if (path.startsWith("/external/images/media/")) {
			ContentResolver contentResolver = context.getContentResolver();
			final String[] columns = {MediaStore.MediaColumns.DATA};
			Cursor cursor = contentResolver.query(uri, columns, null, null, null);
            cursor.moveToFirst();
            path = cursor.getString(0);
		    cursor.close();
		}
		MyLog.d(new Throwable(), "Intent File Path = " + path);
		return path;
	}

	/************************************************************************
	 * Implementation of : OnMarkerControllerListener
	 ***********************************************************************/
	int _tmpVisibilitySliderB;
	int _tmpVisibilitySliderR;
	int _tmpVisibilitySliderL;
	int _tmpVisibilityPageBtn;
	@Override
	public void onClickMarkerStart() {
		_tmpVisibilitySliderB = _sliderBView.getVisibility();
		_tmpVisibilitySliderR = _sliderRView.getVisibility();
		_tmpVisibilitySliderL = _sliderLView.getVisibility();
		_tmpVisibilityPageBtn = _pageNextBtn.getVisibility();
		_sliderBView.setVisibility(View.INVISIBLE);
		_sliderRView.setVisibility(View.INVISIBLE);
		_sliderLView.setVisibility(View.INVISIBLE);
		_pageNextBtn.setVisibility(View.INVISIBLE);
		_pagePrevBtn.setVisibility(View.INVISIBLE);
	}
	@Override
	public void onClickMarkerEnd() {
		MyLog.d(new Throwable(), "visible = " + _tmpVisibilityPageBtn + " VISIBLE = " + View.VISIBLE);
		_sliderBView.setVisibility(_tmpVisibilitySliderB);
		_sliderRView.setVisibility(_tmpVisibilitySliderR);
		_sliderLView.setVisibility(_tmpVisibilitySliderL);
		_pageNextBtn.setVisibility(_tmpVisibilityPageBtn);
		_pagePrevBtn.setVisibility(_tmpVisibilityPageBtn);
		if (_resHelper.isMemoryMode()) {
			_markerMgr.saveLines(this,
					getCurrentFileManager().getFilePathAt(getCurrentIndex()),
					true);
		}
	}
	BookMarkManager _saveScoreManager;
	@Override
	public void onClickSaveScoringHistory(final int numNoAnswer,
			final int numOk, final int numNg, final int score) {
		if (!_resHelper.isKeyAuthed()
				&& _saveScoreManager.getListSize() >= getResources()
						.getInteger(R.integer.score_save_limit)) {
			_dialogHelper
					.showProductKeyMessage(R.string.dialog_product_key_scoring_history);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_scoring_save);
			builder.setMessage(R.string.dialog_scoring_save_message);
			builder.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							endTutorial();
							hideTopScreen();

							final String filePathJ;
							final int indexJ;
							if (_fileManagerJ == _iManagerJ) {
								filePathJ = _fileManagerJ
										.getFilePathAt(_indexJ);
								indexJ = 0;
							} else {
								filePathJ = _fileManagerJ.getFilePath();
								indexJ = _indexJ;
							}
							boolean result = _saveScoreManager.addScore(
									filePathJ, indexJ, numNoAnswer, numOk,
									numNg, score);
							if (result) {
								_markerMgr.saveHistory(
										MainViewerActivity.this
												.getApplicationContext(),
										_saveScoreManager.getDate(0));
								showToast(R.string.toast_save_score_done,
										Toast.LENGTH_SHORT);
							} else {
								showToast(R.string.toast_error_save_score,
										Toast.LENGTH_SHORT);
							}
							_rotationManager.pause(false);
						}
					});
			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							_rotationManager.pause(false);
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			_rotationManager.pause(true);
		}
	}
	@Override
	public void onClickShowScoringHistoryThisPage() {
		BookMarkSelectorDialog dlg = new BookMarkSelectorDialog(MainViewerActivity.this,
				_saveScoreManager);
		dlg.setScoreMode(true);
		dlg.setOnBookMarkSelectorDialogListener(MainViewerActivity.this);
		int i = (_fileManagerJ == _iManagerJ) ? 0 : _indexJ;
		dlg.showScoringHistoryAt(_fileManagerJ.getFilePathAt(_indexJ), i);		
	}
	@Override
	public void onClickShowScoringHistoryAll() {
		BookMarkSelectorDialog dlg = new BookMarkSelectorDialog(MainViewerActivity.this,
				_saveScoreManager);
		dlg.setScoreMode(true);
		dlg.setOnBookMarkSelectorDialogListener(MainViewerActivity.this);
		dlg.show(getString(R.string.dialog_select_score));		
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId())  {
		case R.id.top_btn_open:
			showOpenMethodSelectDialog();
			break;
		case R.id.top_btn_tutorial:
			startTutorial();
			break;
		case R.id.top_btn_prev:
			final boolean isValidFile = displayFirstImage();
			if (isValidFile) {
				hideTopScreen();
			}
			break;
		case R.id.top_btn_camera:
			openCamera();
			break;
		default:
			break;
		}
	}

	private void openCamera() {
		final String dirPath = getImageFileDirectory();
		if (dirPath != null) {
			final String filename = getImageFileName() + ".png";
			final Intent intent = new Intent();
			_capturedImagePath = dirPath + "/" + filename;
			MyLog.i(this, "_capturedImagePath1 = " + _capturedImagePath);
	        File file = new File(_capturedImagePath);
	        _capturedImageUri = Uri.fromFile(file);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, _capturedImageUri);
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.name());
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, 1005);
		}
	}
	private String getImageFileDirectory() {
		String dirPath = Environment.getExternalStorageDirectory().getPath() +
				"/MyDrillBookMaker";
		MyLog.d(this, "dirPath = " + dirPath);
		File dir = new File(dirPath);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Toast.makeText(this, R.string.fatal_error, Toast.LENGTH_SHORT).show();
				dirPath = null;
			}
		}
		return dirPath;
	}
	private String getImageFileName() {
		final String filename = CommonUtil.getCurrentTimeStr("yyyyMMddHHmmss");
		return filename;
	}

	private boolean checkKeyService() {
		boolean result;
		if (_resHelper.isKeyAuthed()) {
			result = true;
		} else {
			if (!_resHelper.isMemoryMode()) {
				result = false;
			} else {
			    _SelfMessenger = new Messenger(new ResponseHandler());
			
			    _Connection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
				    _ServiceMessenger = new Messenger(service);
				    if(_ServiceMessenger != null){
				    	try {
				            Message msg = Message.obtain(null, 0);
				            _encKey = CommonUtil.getCurrentTimeStr("yyyyMMddHH");
				            byte[] sendData = CommonUtil.encrypt("YOUR_AUTH_REQUEST_CODE", _encKey);
				            Bundle data = new Bundle();
				            data.putByteArray("code", sendData);
				            msg.setData(data);
				            msg.replyTo = _SelfMessenger;
				            _ServiceMessenger.send(msg);
				    	} catch (RemoteException e) {
				    	    e.printStackTrace();
				    	}
				    }
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			    };
			    result = bindService(new Intent("jp.fenritor.ussy.mydrillbookmakerkey.MDMKeyService"),
						_Connection, Context.BIND_AUTO_CREATE);
			}
		}
		return result;
	}
	@SuppressLint("HandlerLeak")
	private class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		    MyLog.i(new Throwable(), "handle response=" + msg);
		    Bundle data = msg.getData();
		    final byte[] rcvByteArray = data.getByteArray("enc");
		    String decripted = "";
		    if (rcvByteArray != null) {
		    	decripted = CommonUtil.decrypt(_encKey, rcvByteArray);
		    } else {
		    	MyLog.e(new Throwable(), "Received data is null");
		    }
		    if (decripted.equals("YOUR_AUTH_RESPONSE_CODE")) {
		    	MyLog.i(new Throwable(), "Authentication success!!");
		    	_markerMgr.setLimitOfLine(100);
		    	_resHelper.setIsKeyAuthed(true);
		    	if (_resHelper.getBooleanFromSp(R.string.key_sp_first_auth, true)) {
					_dialogHelper.getSimpleAalertDialog(null,
							R.string.dialog_auth_success, R.string.btn_ok).show();
		    		_resHelper.putToSp(R.string.key_sp_first_auth, false);
		    		_resHelper.commitSp();
		    	}
		    } else {
		    	MyLog.e(new Throwable(), "Authentication Error : decripted = "+ decripted);
		    }
		}
	}

	private void settingsForSmartWatch() {
		IntentFilter filter = new IntentFilter(
				"jp.fenritor.ussy.extension.svcontroller.CONTROL");
		_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getStringExtra("ACTION");
				if (action == null) {
					return;
				}

				if (action.equals("SWIPE_RIGHT")) {
					CommonUtil.wakeupDisplay(context);
					displayNextImage(ANIMATION_KIND.SLIDE);
				} else if (action.equals("SWIPE_LEFT")) {
					CommonUtil.wakeupDisplay(context);
					displayPreviousImage(ANIMATION_KIND.SLIDE);
				} else if (action.equals("SWIPE_UP")) {
					CommonUtil.wakeupDisplay(context);
					_displayImageView.zoomUp(0.2f);
				} else if (action.equals("SWIPE_DOWN")) {
					CommonUtil.wakeupDisplay(context);
					_displayImageView.zoomDown(0.2f);
				} else if (action.equals("PRESS")
						|| action.equals("LONGPRESS")) {
					int posX = intent.getIntExtra("POS_X", 0);
					int posY = intent.getIntExtra("POS_Y", 0);
					int width = intent.getIntExtra("WIDTH", 128);
					int height = intent.getIntExtra("HEIGHT", 128);
					_smartExtensionPosX = -(posX - width / 2);
					_smartExtensionPosY = -(posY - height / 2);
					if (_setupMoveRestriction) {
						if (Math.abs(_smartExtensionPosX) > Math.abs(_smartExtensionPosY)) {
							_smartExtensionPosY = 0;
						} else {
							_smartExtensionPosX = 0;
						}
					}
					if (action.equals("PRESS")) {
						CommonUtil.wakeupDisplay(context);
						if (_smartExtensionTimer == null) {
							_smartExtensionTimer = new Timer(false);
						}
						_smartExtensionTimer.schedule(new TimerTask() {
							public void run() {
								_smartExtensionHandler.post(new Runnable() {
									public void run() {
										_displayImageView.move(_smartExtensionPosX, _smartExtensionPosY, 0.3f);
									}
								});
							}
						}, 0, 50);
					} else {
						if (_smartExtensionTimer != null) {
							_smartExtensionTimer.cancel();
							_smartExtensionTimer = null;
						} else {
							_displayImageView.move(_smartExtensionPosX, _smartExtensionPosY, 0.2f);
						}
					}
				} else if (action.equals("RELEASE")) {
					CommonUtil.wakeupDisplay(context);
					if (_smartExtensionTimer != null) {
						_smartExtensionTimer.cancel();
						_smartExtensionTimer = null;
					}
				}
			}
		};

		registerReceiver(_receiver, filter);
	}

	enum MOVE_RESTRICTION {
		NONE,
		HORIZONTAL,
		VERTICAL,
		INHIBIT
	}

	enum BTN_STATE {
		UP,
		DOWN,
		SPECIAL
	}

	ResourceHelper _resHelper;
	BookMarkManager _historyManager;
	private MarkerManager _markerMgr;
	private ServiceConnection _Connection;
 	private static DisplayImageView _displayImageView;
	private static ImageView _pagePrevBtn;
	private static ImageView _pageNextBtn;
	
	private Handler _smartExtensionHandler;
	private Timer _smartExtensionTimer;

	private FileManagerBase _fileManagerJ;
	
}
