package jp.fenritor.ussy.activities;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.AccelerationDialog;
import jp.fenritor.ussy.dialog.BookMarkSelectorDialog;
import jp.fenritor.ussy.dialog.FileSelectorDialog;
import jp.fenritor.ussy.filemanager.FileManagerBase;
import jp.fenritor.ussy.filemanager.FileManagerImages;
import jp.fenritor.ussy.filemanager.FileManagerRar;
import jp.fenritor.ussy.filemanager.FileManagerZip;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.helpers.SmartExtensionHelper;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.managers.RotationManager;
import jp.fenritor.ussy.shviewer.R;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.MarkerControllerView;

/**
 * Two-language viewer. Each side (J and E) has an image, ZIP and RAR manager, and
 * _fileManagerJ/_fileManagerE point at whichever one matches the opened file.
 */
public class MainViewerActivity extends Activity 
    implements AccelerationDialog.onAccelerationDialogListener, FileSelectorDialog.onFileSelectorListener,
        BookMarkSelectorDialog.onBookMarkSelectorListener, View.OnTouchListener, RotationManager.onRotationListener,
        MarkerControllerView.onMarkerControllerListener, View.OnClickListener {

    Boolean _startFromIntent;
    private static FrameLayout _sliderBView;
    private static FrameLayout _sliderRView;
    private static FrameLayout _sliderLView;
    private static ImageView _pageNextBtn;
    private static ImageView _pagePrevBtn;
    private static ImageView _fukidashiNextView;
    private static ImageView _fukidashiPrevView;
    int _dispWidth;
    int _dispHeight;
    
    // 現在の表示言語(0:日本語、1:英語)
    int _currentLanguage; 
    /**
     * Current page index for each side, kept separately so each language keeps its own position.
     */
    private int _indexE;
    private int _indexJ;
    
    // バイブレーション
    private Vibrator _vibrator;
    
    // USSYリソースヘルパー
    ResourceHelper _resHelper;
    
    // USSYスマート・エクステンション用ヘルパー
    SmartExtensionHelper _smartExtensionHelper;
    
    //// ファイルマネージャオブジェクト ////
    private FileManagerBase _fileManagerE;
    private FileManagerBase _fileManagerJ;
    
    // イメージ
    private FileManagerImages _iManagerE;
    private FileManagerImages _iManagerJ;
    
    // ZIP
    private FileManagerZip _zManagerE;
    private FileManagerZip _zManagerJ;
    
    // RAR
    private FileManagerRar _rManagerE;
    private FileManagerRar _rManagerJ;
    //// End ////
    
    // リンクインデックスモード
    boolean _linkEJindexFlag;
    
    // アダブレ
    private RotationManager _rotationManager;
    
    //// 環境設定情報 ////
    private boolean _setupVibration;
    private boolean _setupAccelerationEnable;
    private boolean _setupSliderBVisible;
    private boolean _setupSliderRVisible;
    private boolean _setupSliderLVisible;
    private String _setupPageBtnVisible;
    private boolean _setupPageBtnShowHint;
    DisplayImageView.ScalePolicy _adjustMode;
    DisplayImageView.InitialPosition _initialPosition;
    
    // サービス接続
    private ServiceConnection _Connection;
    
    // ブロードキャストレシーバ
    BroadcastReceiver _receiver;
    
    //// マーカー ////
    private MarkerControllerView _markerControllerView;
    private MarkerManager _markerMgr;
    
    enum BTN_STATE { UP, DOWN, SPECIAL};
    
    @Override
    protected void onResume()
    {
        super.onResume();
        MyLog.i(this, "--onResume--");

        // アダブレ開始
        if (_setupAccelerationEnable) {
            _rotationManager.start();
        }
        
        // キーサービスが実行されておらず、未認証の場合
        boolean b = checkKeyService();
        if (!b && !_resHelper.isKeyAuthed())
        {

            // 初回起動フラグを取得し、ONであればOFFにする
            boolean bFirstLaunch = _resHelper.getBooleanFromSp(R.string.key_sp_first_launch, true);
            if (bFirstLaunch)
            {
                _resHelper.putToSp(R.string.key_sp_first_launch, false);
                _resHelper.commitSp();
            }

        }


    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        MyLog.i(this, "--onWindowFocusChanged--");
        MyLog.v(this, "hasFocus = " + hasFocus);

        // The rotation manager is paused while the window lacks focus, except on the tutorial,
        // download and top screens.
        if (!isTutorial() && !isDownload() && (!isTopScreen()))
        {
            _rotationManager.pause(!hasFocus);
        }
        
        if (_resHelper.isMemoryMode()) {
            boolean isVisible = _resHelper.getBooleanFromSp(R.string.key_sp_marker_controller_disp, true);
            showMarkerController(isVisible);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // アダブレを停止
        if (_setupAccelerationEnable) {
            _rotationManager.stop();
        }
        
        MyLog.i(this, "--onPause--");
        
        // キャッシュファイルを削除
        if (_fileManagerJ != null) _fileManagerJ.deleteOutDir();
        if (_fileManagerE != null) _fileManagerE.deleteOutDir();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.i(this, "--onDestroy--");
        if (_fileManagerJ != null) _fileManagerJ.deleteOutDir();
        if (_fileManagerE != null) _fileManagerE.deleteOutDir();
        
        // スマート・エクステンションのパッケージが存在すればSTOPする
        if (CommonUtil.isPackageExist(this, "jp.fenritor.ussy.extension.svcontroller")) {
            MyLog.i(new Throwable(), "Exists:jp.fenritor.ussy.extension.svcontroller");
            _smartExtensionHelper.stopSmartExtension("jp.fenritor.ussy.extension.svcontroller");
        }
        // サービスをアンバインド
        if (_Connection != null) {
            unbindService(_Connection);
        }
        
        // レシーバの登録を解除
        if (_receiver != null)
        {
            unregisterReceiver(_receiver);
        }
    }
    
    /**
     * Chooses the ZIP, RAR or image manager for each side from the path suffix, then loads the
     * files. Both paths must be non-null. Returns early, with nothing else changed, when neither
     * side is valid.
     */
    public void setFilePath(String FILE_PATH_J,String FILE_PATH_E) {
        MyLog.d(this, "Path J = " + FILE_PATH_J);
        MyLog.d(this, "Path E = " + FILE_PATH_E);

        // ファイルのタイプにより適切なインスタンスを割り当て
        // _fileManagerJ 日本語側ファイルマネージャ
        if ((FILE_PATH_J.endsWith(".zip")) || (FILE_PATH_J.endsWith(".ZIP"))) {
            MyLog.d(new Throwable()," Zip File");
            _fileManagerJ = _zManagerJ;
        } else if ((FILE_PATH_J.endsWith(".rar")) || (FILE_PATH_J.endsWith(".RAR"))) {
            MyLog.d(new Throwable()," RAR File");
            _fileManagerJ = _rManagerJ;
        } else {
            MyLog.d(new Throwable()," Image File");
            _fileManagerJ = _iManagerJ;
        }
        // _fileManagerE 英語側ファイルマネージャ
        if ((FILE_PATH_E.endsWith(".zip")) || (FILE_PATH_E.endsWith(".ZIP"))) {
            _fileManagerE = _zManagerE;
        } else if ((FILE_PATH_E.endsWith(".rar")) || (FILE_PATH_E.endsWith(".RAR"))) {
            _fileManagerE = _rManagerE;
        } else {
            _fileManagerE = _iManagerE;
        }
        
        _linkEJindexFlag = true;
        
        // ファイルのセット
        MyLog.v(this, " delete");
        // Old output is deleted before the new file is set. The English side is only deleted and
        // loaded in EJ mode.
        _fileManagerJ.deleteOutDir();
        if (_resHelper.isEJMode()) {
            _fileManagerE.deleteOutDir();
        }
        MyLog.v(this, " setFile");
        _fileManagerJ.setFile(this, FILE_PATH_J);
        if (_resHelper.isEJMode()) {
            _fileManagerE.setFile(this, FILE_PATH_E);
        }
        
        // いずれか1つ以上のパスは正しいか？
        if ((!_fileManagerJ.isValid()) && (!_fileManagerE.isValid())) 
        {
            MyLog.w(new Throwable()," File path is invalid");
            return;
        } else {
            
            // どちらかのみ正しい場合はそれをセットする
            if (_resHelper.isEJMode()) {
                if (!_fileManagerJ.isValid()) {
                    _currentLanguage = 1;
                } else if (!_fileManagerE.isValid()) {
                    _currentLanguage = 0;
                }
            }
    
            // 画像ファイルの場合は開始インデックスを取得
            if (_fileManagerJ == _iManagerJ) {
                _indexJ = _fileManagerJ.getStartIndex();
            }
            if (_fileManagerE == _iManagerE) {
                _indexE = _fileManagerE.getStartIndex();
            }
            
            MyLog.v(this, " setFile() End");
        }
        
    }

    /**
     * RL側スライダーの表示有無設定処理
     * @param v 処理対象View
     * @param bVisible true=表示する,false=表示しない
     */
    private void setSliderRLVisibility(View v, boolean bVisible) {
        // Only a slider that is currently VISIBLE is changed; a hidden or gone slider is left as
        // it is.
        if ((null != v) && (View.VISIBLE == v.getVisibility())) {
            ImageView imgPageSliderRL = null;
            ImageView imgPageSliderRLIcon = null;
            if (v == _sliderLView) {
                imgPageSliderRL = (ImageView)v.findViewById(R.id.img_zoom_slider_l);
                imgPageSliderRLIcon = (ImageView)v.findViewById(R.id.img_zoom_slider_l_icon);
            } else {
                imgPageSliderRL = (ImageView)v.findViewById(R.id.img_zoom_slider_r);
                imgPageSliderRLIcon = (ImageView)v.findViewById(R.id.img_zoom_slider_r_icon);
            }
            if (bVisible) {
                imgPageSliderRL.setAlpha(255);
                imgPageSliderRLIcon.setAlpha(255);
            } else {
                // The slider is dimmed to 50 when the setup enables it and made fully transparent
                // otherwise. In both cases it stays in the layout.
                if (((v == _sliderLView) && (_setupSliderLVisible) )
                        || ((v == _sliderRView) && (_setupSliderRVisible))) {
                    imgPageSliderRL.setAlpha(50);
                    imgPageSliderRLIcon.setAlpha(50);
                    v.setVisibility(View.VISIBLE);
                } else {
                    imgPageSliderRL.setAlpha(0);
                    imgPageSliderRLIcon.setAlpha(0);
                }
            }
        }
    }
    
    /**
     * RL側スライダー位置設定処理
     * @param v 処理対象View
     * @param y スライダー位置
     */
    private void setSliderRLPos(View v, int y) {
        if (null != v) {
            if (v.getVisibility() != View.GONE) {
                ImageView imgPageSliderRLIcon = null;
                if (v == _sliderLView) {
                    imgPageSliderRLIcon = (ImageView)v.findViewById(R.id.img_zoom_slider_l_icon);
                } else {
                    imgPageSliderRLIcon = (ImageView)v.findViewById(R.id.img_zoom_slider_r_icon);
                }
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imgPageSliderRLIcon.getLayoutParams();
                int h = imgPageSliderRLIcon.getHeight();
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                lp.topMargin = y - (h / 2);
                // The two margins always sum to zero, so FrameLayout takes nothing from the icon's
                // height and it stays centred on y. For y=300 and h=40, topMargin is 280 and
                // bottomMargin is -280.
                lp.bottomMargin = -1 * ((y - (h / 2)));
                imgPageSliderRLIcon.setLayoutParams(lp);
                imgPageSliderRLIcon.requestLayout();
            }
        }
    }
    
    /**
     * RL側スライダーの表示位置リセット処理
     * @param v 処理対象View
     */
    private void resetSliderRLPos(View v) {
        if (null != v) {
            if (v.getVisibility() != View.GONE) {
                ImageView imgPageSliderRLIcon = null;
                if (v == _sliderLView) {
                    imgPageSliderRLIcon = (ImageView)v.findViewById(R.id.img_zoom_slider_l_icon);
                } else {
                    imgPageSliderRLIcon = (ImageView)v.findViewById(R.id.img_zoom_slider_r_icon);
                }
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imgPageSliderRLIcon.getLayoutParams();
                // Undoes setSliderRLPos by restoring centre gravity and zero margins.
                lp.gravity = Gravity.CENTER;
                lp.topMargin = 0;
                lp.bottomMargin = 0;
                imgPageSliderRLIcon.setLayoutParams(lp);
                imgPageSliderRLIcon.requestLayout();
            }
        }
    }
    
    private void setPageBtnVisibility(ImageView iv, String status) {
        if (null != iv) {
            // Any status other than the two visible values, including val_invisible, gives alpha
            // 0. status must not be null.
            if (status.equals(getString(R.string.val_visible))) {
                iv.setAlpha(255);
            } else if (status.equals(getString(R.string.val_visible_slightly))) {
                iv.setAlpha(100);
            } else {
                iv.setAlpha(0);
            }
        }
    }
    
    private void setPageBtnPos(ImageView iv, int x, int y) {
        if (null != iv) {
            MyLog.d(this, "x = " + x + " y = " + y);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // This centres the button on (x, y), and the negative right and bottom margins let it
            // reach the parent's edge without being squeezed. For x=500, y=800 and a 100x60
            // button, the left margin is 450 and the top is 770.
            lp.setMargins(x - (iv.getWidth() / 2), y - (iv.getHeight() / 2), -1 * iv.getWidth(), -1 * iv.getHeight());
            iv.setLayoutParams(lp);
            
            if (iv == _pageNextBtn) {
                if (_fukidashiNextView != null) {
                    int w = _fukidashiNextView.getWidth();
                    int h = _fukidashiNextView.getHeight();
                    if (w < 200) {
                        MyLog.d(this, "change _fukidashiNextView w=" + w + " -> 200");
                        w = 200;
                    }
                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The hint balloon sits above the button and overlaps it by 20 px. Its width
                    // is raised to at least 200 so that a width of 0, which getWidth() returns
                    // before layout, still gives a centring offset. For x=500, h=80 and button
                    // height 60, the left margin is 400 and the top is y-80-30+20.
                    lp.setMargins(x - (w / 2), y - h - (iv.getHeight() / 2) + 20, -1 * w, -1 * h);
                    _fukidashiNextView.setLayoutParams(lp);
                }
            } else {
                if (_fukidashiPrevView != null) {
                    int w = _fukidashiPrevView.getWidth();
                    int h = _fukidashiPrevView.getHeight();
                    if (w < 200) {
                        MyLog.d(this, "change _fukidashiPrevView w=" + w + " -> 200");
                        w = 200;
                    }
                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(x - (w / 2), y - h - (iv.getHeight() / 2) + 20, -1 * w, -1 * h);
                    _fukidashiPrevView.setLayoutParams(lp);
                }
            }
        }
    }
    
    /**
     * Has an effect only in memory mode; elsewhere the marker controller is left untouched.
     */
    private void showMarkerController(boolean b) {
        if (_resHelper.isMemoryMode()) {
            if (b) {
                _markerControllerView.setEnable(true);
            } else {
                _markerControllerView.setEnable(false);
            }
        }
    }
    
    private void savePageBtnPos(ImageView iv, int x, int y) {
        if (iv != null) {
            // Positions are stored as fractions of the display so they can be restored on a
            // different screen size. For x=540 on a 1080 px width, the value is 0.5. The float
            // division gives Infinity or NaN, not an exception, if the display size is still 0.
            float x_rel = (float) x/_dispWidth;
            float y_rel = (float) y/_dispHeight;
            if (iv == _pageNextBtn) {
                _resHelper.putToSp(R.string.key_sp_page_next_btn_x_rel, x_rel);
                _resHelper.putToSp(R.string.key_sp_page_next_btn_y_rel, y_rel);
                MyLog.d(this, "Save NextBtn: x = " + x + " y = " + y + " x_rel = " + x_rel + " y_rel = " + y_rel);
            } else {
                _resHelper.putToSp(R.string.key_sp_page_prev_btn_x_rel, x_rel);
                _resHelper.putToSp(R.string.key_sp_page_prev_btn_y_rel, y_rel);
                MyLog.d(this, "Save PrevBtn: x = " + x + " y = " + y + " x_rel = " + x_rel + " y_rel = " + y_rel);
            }
            _resHelper.commitSp();
        }
    }
    
    /**
     * UP restores the configured button visibility and hides the balloon. DOWN makes the button
     * opaque and shows the move hint only when _setupPageBtnShowHint is on. SPECIAL makes it
     * opaque and always shows the moving balloon.
     */
    private void setPageBtnState(ImageView iv, BTN_STATE state) {
        if (null != iv) {
            boolean bNextBtn = (iv == _pageNextBtn);
            if (bNextBtn) {
                switch (state) {
                case UP:
                    iv.setImageResource(R.drawable.page_next_up);
                    setPageBtnVisibility(iv, _setupPageBtnVisible);
                    if ((_fukidashiNextView != null)) _fukidashiNextView.setVisibility(View.INVISIBLE);
                    break;
                case DOWN:
                    iv.setImageResource(R.drawable.page_next_down);
                    setPageBtnVisibility(iv, getString(R.string.val_visible));
                    if (_fukidashiNextView != null) {
                        if (_setupPageBtnShowHint) {
                            _fukidashiNextView.setImageResource(R.drawable.fukidashi_move_next);
                            _fukidashiNextView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case SPECIAL:
                    iv.setImageResource(R.drawable.page_next_move);
                    setPageBtnVisibility(iv, getString(R.string.val_visible));
                    if ((_fukidashiNextView != null)) {
                        _fukidashiNextView.setImageResource(R.drawable.fukidashi_moving);
                        _fukidashiNextView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            } else {
                switch (state) {
                case UP:
                    iv.setImageResource(R.drawable.page_prev_up);
                    setPageBtnVisibility(iv, _setupPageBtnVisible);
                    if ((_fukidashiPrevView != null)) _fukidashiPrevView.setVisibility(View.INVISIBLE);
                    break;
                case DOWN:
                    iv.setImageResource(R.drawable.page_prev_down);
                    setPageBtnVisibility(iv, getString(R.string.val_visible));
                    if (_fukidashiPrevView != null) {
                        if (_setupPageBtnShowHint) {
                            _fukidashiPrevView.setImageResource(R.drawable.fukidashi_move_prev);
                            _fukidashiPrevView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case SPECIAL:
                    iv.setImageResource(R.drawable.page_prev_move);
                    setPageBtnVisibility(iv, getString(R.string.val_visible));
                    if (_fukidashiPrevView != null) {
                        _fukidashiPrevView.setImageResource(R.drawable.fukidashi_moving);
                        _fukidashiPrevView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
            }
        }
    }
    
    private void setSliderBVisibility(boolean b) {
        if (_sliderBView != null) {
            if (_sliderBView.getVisibility() == View.VISIBLE) {
                ImageView imgPageSliderB = (ImageView)_sliderBView.findViewById(R.id.img_page_slider);
                ImageView imgPageSliderBIcon = (ImageView)_sliderBView.findViewById(R.id.img_page_slider_icon);
                if (b) {
                    imgPageSliderB.setAlpha(255);
                    imgPageSliderBIcon.setAlpha(255);
                } else {
                    if (_setupSliderBVisible) {
                        imgPageSliderB.setAlpha(50);
                        imgPageSliderBIcon.setAlpha(50);
                    } else {
                        imgPageSliderB.setAlpha(0);
                        imgPageSliderBIcon.setAlpha(0);
                    }
                }
            }
        }
    }
    
    private void setSliderBPos(View v, int x) {
        if (v != null) {
            if (v.getVisibility() == View.VISIBLE) {
                ImageView imgPageSliderBIcon = (ImageView)v.findViewById(R.id.img_page_slider_icon);
                int w = imgPageSliderBIcon.getWidth();
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imgPageSliderBIcon.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                // This centres the icon on x. For x=200 and w=60, leftMargin is 170 and
                // rightMargin is -170, so the margins sum to zero.
                lp.leftMargin = x - (w / 2);
                lp.rightMargin = -1 * ((x - (w / 2)));
                imgPageSliderBIcon.setLayoutParams(lp);
                imgPageSliderBIcon.requestLayout();
            }
        }
    }
    
    private void resetSliderBPos(View v) {
        if (v != null) {
            if (v.getVisibility() != View.GONE) {
                ImageView imgPageSliderBIcon = (ImageView)v.findViewById(R.id.img_page_slider_icon);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imgPageSliderBIcon.getLayoutParams();
                // Undoes setSliderBPos by restoring centre gravity and zero margins.
                lp.gravity = Gravity.CENTER;
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                imgPageSliderBIcon.setLayoutParams(lp);
                imgPageSliderBIcon.requestLayout();
            }
        }
    }
    
    private void setAllSliderVisibility(boolean b) {
        // Does nothing unless all five views exist.
        if ((_sliderBView == null) || (_sliderLView == null) || (_sliderRView == null) || (_pageNextBtn == null) || (_pagePrevBtn == null)) return;
        
        if (b) {
            // On show, only sliders enabled in the setup are raised to 150. Page buttons are
            // forced opaque only when the setup hides them, so they appear while this state lasts.
            final int ALPHA = 150;
            
            if (_setupSliderLVisible) {
                ((ImageView)_sliderLView.findViewById(R.id.img_zoom_slider_l)).setAlpha(ALPHA);
                ((ImageView)_sliderLView.findViewById(R.id.img_zoom_slider_l_icon)).setAlpha(ALPHA);
            }
            if (_setupSliderRVisible) {
                ((ImageView)_sliderRView.findViewById(R.id.img_zoom_slider_r)).setAlpha(ALPHA);
                ((ImageView)_sliderRView.findViewById(R.id.img_zoom_slider_r_icon)).setAlpha(ALPHA);
            }
            if (_setupSliderBVisible) {
                ((ImageView)_sliderBView.findViewById(R.id.img_page_slider)).setAlpha(ALPHA);
                ((ImageView)_sliderBView.findViewById(R.id.img_page_slider_icon)).setAlpha(ALPHA);
            }
            if (_setupPageBtnVisible.equals(getString(R.string.val_invisible))) { 
                _pageNextBtn.setAlpha(255);
                _pagePrevBtn.setAlpha(255);
            }
        } else {
            
            // On hide, each slider falls back to its setup level: 50 if enabled, 0 if not.
            setSliderBVisibility(false);
            setSliderRLVisibility(_sliderLView, false);
            setSliderRLVisibility(_sliderRView, false);
            if (_setupPageBtnVisible.equals(getString(R.string.val_invisible))) {
                _pageNextBtn.setAlpha(0);
                _pagePrevBtn.setAlpha(0);
            }
        }

    }
    
    private boolean displayFirstImage() {
        
        MyLog.v(this, " displayFirstImage() start");
        
        // Marker lines for the current file are loaded before the image is shown.
        if (_resHelper.isMemoryMode()) {
            // マーカーデータを読み込む
            String path = getCurrentFileManager().getFilePathAt(getCurrentIndex());
            _markerMgr.loadLines(this, path);
        }
        
        int index = getCurrentIndex();
        // PREVIOUS is replaced by FIT_AUTO for the first image, since no earlier image exists to
        // take the scale from.
        DisplayImageView.ScalePolicy sPolicy = (_adjustMode != DisplayImageView.ScalePolicy.PREVIOUS) ? _adjustMode : DisplayImageView.ScalePolicy.FIT_AUTO;
        if (!startDisplayImage(_currentLanguage, index, (sPolicy), _initialPosition)) {
            MyLog.e(this, "Can't open file");
            return false;
        }
        
        // インテントから起動した場合は開いたファイルとインデックスを保存
        if (_startFromIntent) {
            _resHelper.putToSp(R.string.key_sp_path_j, _fileManagerJ.getFilePath());
            _resHelper.putToSp(R.string.key_sp_path_e, _fileManagerE.getFilePath());
            _resHelper.putToSp(R.string.key_sp_index_j, _indexJ);
            _resHelper.putToSp(R.string.key_sp_index_e, _indexE);
            _resHelper.commitSp();
        }

        return true;
    }
    
    private void doVibrate() {
        if (_setupVibration) {
            _vibrator.vibrate(50L);// 50ミリ秒振動
        }
    }
    
}
