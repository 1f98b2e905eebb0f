package jp.fenritor.ussy.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Display;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.helpers.SmartExtensionHelper;
import jp.fenritor.ussy.managers.BookMarkManager;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.managers.RotationManager;
import jp.fenritor.ussy.shviewer.R;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.MarkerControllerView;
import jp.fenritor.ussy.views.MarkerEditorView;
import jp.fenritor.ussy.views.MarkerScoringView;
import jp.fenritor.ussy.views.WebBrowseView;

public class MainViewerActivity extends Activity implements
        AccelerationDialog.onAccelerationDialogListener,
        FileSelectorDialog.onFileSelectorListener,
        BookMarkSelectorDialog.onBookMarkSelectorListener,
        OnTouchListener,
        RotationManager.onRotationListener,
        MarkerControllerView.onMarkerControllerListener,
        View.OnClickListener {

    /**
     * Static, like the other view fields, so each onCreate overwrites the references left by any
     * earlier instance of this activity.
     */
    private static ProgressBar _prgBar = null;

    private FileManagerZip _zManagerJ;
    private FileManagerZip _zManagerE;
    private FileManagerRar _rManagerJ;
    private FileManagerRar _rManagerE;
    private FileManagerImages _iManagerJ;
    private FileManagerImages _iManagerE;
    private FileManagerBase _fileManagerJ;
    private FileManagerBase _fileManagerE;
    private static DisplayImageView _displayImageView;
    private static WebBrowseView _webBrowserView;
    private static FrameLayout _sliderRView;
    private static FrameLayout _sliderLView;
    private static FrameLayout _sliderBView;
    private static ImageView _pageNextBtn;
    private static ImageView _pagePrevBtn;
    private static ImageView _fukidashiNextView;
    private static ImageView _fukidashiPrevView;
    private static View _topScreenView;
    private static View _tutorialLayout;
    private static WebView _tutorialView;

    SmartExtensionHelper _smartExtensionHelper;

    private RotationManager _rotationManager;
    private int _indexJ;
    private int _indexE;
    int _currentLanguage;

    private ImageView _imageAccelerationIcon;

    private Vibrator _vibrator;

    private GestureDetector _gestureDetector;
    private ScaleGestureDetector _scaleGestureDetector;
    /**
     * Final, so it is assigned during construction and is ready when onCreate passes it to the
     * GestureDetector.
     */
    private final GestureDetector.SimpleOnGestureListener onGestureListener;
    private ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener;

    private MarkerManager _markerMgr;
    private MarkerControllerView _markerControllerView;
    private MarkerEditorView _markerEditorView;
    private MarkerScoringView _markerScoringView;

    int _dispWidth;
    int _dispHeight;
    BookMarkManager _bookMarkManager;
    BookMarkManager _historyManager;

    BookMarkManager _saveScoreManager;

    ResourceHelper _resHelper;
    DialogHelper _dialogHelper;

    private static View _navigatorView;
    private static RelativeLayout _mainLayout;

    private static ImageView _unlinkIcon;

    // Start Intent
    Boolean _startFromIntent;

    DisplayImageView.DisplayRegion _currentDisplayRegion;

    enum BTN_STATE {
        UP,
        DOWN,
        SPECIAL
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature only takes effect before content is added, so both calls must stay
        // ahead of setContentView further down.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        MyLog.i(this, "--onCreate--");

        // Display情報を取得
        {
            // Size at creation time, in pixels. It is the base for the relative page-button
            // positions and the quarter-height web view below, and it is not re-read if the window
            // later changes size.
            Display disp = getWindowManager().getDefaultDisplay();
            _dispWidth = disp.getWidth();
            _dispHeight = disp.getHeight();
            MyLog.d(this, "Display = " + _dispWidth + " , " + _dispHeight);
        }

        _zManagerJ = new FileManagerZip();
        _zManagerE = new FileManagerZip();
        _rManagerJ = new FileManagerRar();
        _rManagerE = new FileManagerRar();
        _iManagerJ = new FileManagerImages();
        _iManagerE = new FileManagerImages();

        // 傾き関連
        _rotationManager = new RotationManager(this);
        _rotationManager.SetListener(this);

        _bookMarkManager = new BookMarkManager(this, "bookbark.txt");
        _historyManager = new BookMarkManager(this, "history.txt");

        _resHelper = new ResourceHelper(this);
        _dialogHelper = new DialogHelper(this);

        _smartExtensionHelper = new SmartExtensionHelper(this);

        // Only memory mode gets a score store; otherwise _saveScoreManager stays null.
        if (_resHelper.isMemoryMode()) {
            _saveScoreManager = new BookMarkManager(this, "score.txt");
        }

        _gestureDetector = new GestureDetector(this, onGestureListener);
        _scaleGestureDetector = new ScaleGestureDetector(this,
                onScaleGestureListener);

        _vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        {
            // 起動回数と初回起動日の記録
            int openCount = _resHelper.getIntFromSp(
                    R.string.key_sp_open_count, 0);
            MyLog.i(new Throwable(), "openCount = "
                    + openCount);
            // The first launch has count 0. It stores the same date as both the first-launch date
            // and the rating-dialog date, then stores the count plus one (0 becomes 1) and
            // commits.
            if (openCount == 0) {
                String firstLauncnDate = CommonUtil
                        .getCurrentTimeStr("yyyy/MM/dd");
                MyLog.i(new Throwable(), "firstLaunchDate = "
                        + firstLauncnDate);
                _resHelper.putToSp(R.string.key_sp_first_launch_date,
                        firstLauncnDate);
                _resHelper.putToSp(R.string.key_sp_rating_dialog_show_date,
                        firstLauncnDate);
            }
            _resHelper.putToSp(R.string.key_sp_open_count, ++openCount);
            _resHelper.commitSp();

        }

        String filePathJ = _resHelper.getStringFromSp(R.string.key_sp_path_j,
                "");
        String filePathE = _resHelper.getStringFromSp(R.string.key_sp_path_e,
                "");

        _indexJ = _resHelper.getIntFromSp(R.string.key_sp_index_j, 0);
        _indexE = _resHelper.getIntFromSp(R.string.key_sp_index_e, 0);

        // Language 0 is "J" and anything else is "E". EJ mode restores the saved choice,
        // defaulting to 1; every other mode is fixed at 0.
        if (_resHelper.isEJMode()) {
            _currentLanguage = _resHelper.getIntFromSp(
                    R.string.key_sp_language, 1);
        } else {
            _currentLanguage = 0;
        }

        Uri uriFromIntent = null;
        // -1 means the intent gave no top-screen instruction. INVISIBLE means skip the top screen
        // and open content straight away.
        int visibility = -1;
        {
            Intent intent = getIntent();
            // Any exception in this block leaves uriFromIntent null and _startFromIntent
            // unassigned, while visibility keeps whatever it held before the throw. Causes include
            // no extras, no EXTRA_STREAM, or a null uri reaching the log call.
            try {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    uriFromIntent = intent.getData();
                    visibility = View.INVISIBLE;
                } else {
                    // A restart after rotation carries no file. It only passes back the previous
                    // top-screen visibility.
                    if (intent.getBooleanExtra(
                            getString(R.string.key_intent_start_by_rotation),
                            false)) {
                        visibility = intent.getIntExtra(
                                getString(R.string.key_intent_top_screen),
                                -1);
                        MyLog.d(this, "started by rotation topScreenVisibility = " + visibility);
                    } else {
                        // Any other launch is treated as a share and reads the file from
                        // EXTRA_STREAM.
                        uriFromIntent = Uri.parse(getIntent().getExtras()
                                .get(Intent.EXTRA_STREAM)
                                .toString());
                        visibility = View.INVISIBLE;
                    }
                }
                MyLog.d(this, uriFromIntent.getEncodedPath());
                _startFromIntent = true;
            } catch (Exception e) {
                uriFromIntent = null;
            }
        }

        // Before switching to the file from the intent, the book that was open is bookmarked with
        // both paths, both indexes and the current language, so its position is kept. Only the J
        // path is replaced; filePathE keeps its saved value.
        if (uriFromIntent != null) {
            if (!filePathJ.equals("")) {
                final String langCur = (_currentLanguage == 0 ? "J" : "E");
                MyLog.d(this, "pathJ = " + filePathJ + " Language = "
                        + langCur);
                if (_bookMarkManager.addBookMark(filePathJ, filePathE,
                        _indexJ, _indexE, langCur)) {
                    showToast(R.string.toast_create_bookmark_for_prev_done, 0);
                }
            }
            filePathJ = getFilePathFromUri(this, uriFromIntent);
        }

        updateAccelerationSettings();

        setContentView(R.layout.main_view);

        _mainLayout = (RelativeLayout) this.findViewById(R.id.main_layout);
        // Image表示
        {
            _displayImageView = new DisplayImageView(this);
            _displayImageView
                    .setOnTouchListener((OnTouchListener) MainViewerActivity.this);
            FrameLayout mainLayout = (FrameLayout) this
                    .findViewById(R.id.layout_for_display_image_view);
            mainLayout.addView(_displayImageView);
            // MarkerManager is a shared instance and exists only in memory mode, so _markerMgr is
            // null in other modes.
            if (_resHelper.isMemoryMode()) {
                _markerMgr = MarkerManager.getInstance();
                _markerMgr.loadFromSP(this);
                _markerMgr.setDisplayImageView(_displayImageView);
                _markerMgr.setLimitOfLine(getResources().getInteger(
                        R.integer.marker_limit));
            }
        }

        // ページ移動スライダー(右)
        {
            _sliderRView = (FrameLayout) this.findViewById(R.id.right_slider);
            _sliderRView.setOnTouchListener(this);
            setSliderRLVisibility(_sliderRView, false);
        }

        // ページ移動スライダー(左)
        {
            _sliderLView = (FrameLayout) this.findViewById(R.id.left_slider);
            _sliderLView.setOnTouchListener(this);
            setSliderRLVisibility(_sliderLView, false);
        }

        // ページ移動スライダー(下)
        {
            _sliderBView = (FrameLayout) this.findViewById(R.id.bottom_slider);
            _sliderBView.setOnTouchListener(this);
            setSliderBVisibility(false);
        }

        // Setup Marker
        {
            _markerControllerView = (MarkerControllerView) this.findViewById(R.id.markerControllerView);
            _markerControllerView.init(this);
            _markerControllerView.setOnMarkerControllerListener(this);
            _markerControllerView.getMarkerSettings();

            _markerEditorView = new MarkerEditorView(this);
            MainViewerActivity.this._mainLayout.addView(_markerEditorView);
            _markerEditorView.setClickListeners();
            _markerEditorView.setEnable(false);

            _markerScoringView = new MarkerScoringView(this);
            MainViewerActivity.this._mainLayout.addView(_markerScoringView);
            _markerScoringView.setClickListeners();
            _markerScoringView.setEnable(false);

            if (!_resHelper.isMemoryMode()) {
                _markerControllerView.setVisibility(View.GONE);
                _markerEditorView.setVisibility(View.GONE);
                _markerScoringView.setVisibility(View.GONE);
            }
        }

        if (_resHelper.isMemoryMode()) {
            _navigatorView = getLayoutInflater().inflate(R.layout.navigator, null);
            FrameLayout mainLayout = (FrameLayout) this
                    .findViewById(R.id.layout_for_navigator_view);
            mainLayout.addView(_navigatorView);
            Button btnClose = (Button) _navigatorView.findViewById(R.id.close_button);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideNavigator();
                }
            });
            _navigatorView.setVisibility(View.INVISIBLE);
        }

        // 加速アイコン
        _imageAccelerationIcon = (ImageView) this
                .findViewById(R.id.img_acceleration);
        _imageAccelerationIcon.setImageResource(R.drawable.ic_acceleration_ng);
        _imageAccelerationIcon.setVisibility(View.INVISIBLE);

        // Unlink
        _unlinkIcon = new ImageView(this);

        RelativeLayout pageBtnLayout = new RelativeLayout(this);
        pageBtnLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        _mainLayout.addView(pageBtnLayout);

        // Next
        {
            // The position is set in onSizeChanged because the fallback needs the measured button
            // and slider widths. A saved relative position is a fraction of the display, e.g. 0.9
            // × 1080 = 972.
            _pageNextBtn = new ImageView(this) {
                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    MyLog.d(this, " w = " + w + " h = " + h + " oldw = "
                            + oldw + " oldh = " + oldh);
                    int x = (int) (_resHelper.getFloatFromSp(
                            R.string.key_sp_page_next_btn_x_rel, 0) * _dispWidth);
                    int y = (int) (_resHelper.getFloatFromSp(
                            R.string.key_sp_page_next_btn_y_rel, 0) * _dispHeight);
                    // (0,0) means no relative position was saved. It then falls back to the
                    // absolute keys, and after that to the right edge minus half the button and
                    // the right slider. For example, 1080 − 120/2 − 40 = 980 at height/2.
                    // Fractions that truncate to 0 on both axes fall back in the same way.
                    if (x == 0 && y == 0) {
                        x = _resHelper.getIntFromSp(
                                R.string.key_sp_page_next_btn_x, _dispWidth
                                        - _pageNextBtn.getWidth() / 2
                                        - _sliderRView.getWidth());
                        y = _resHelper.getIntFromSp(
                                R.string.key_sp_page_next_btn_y, _dispHeight / 2);
                    }
                    MyLog.d(this, "Next :  x = " + x + " y = "
                            + y + " _dispWidth = " + _dispWidth
                            + " _dispHeight = " + _dispHeight);
                    setPageBtnPos(_pageNextBtn, x, y);
                }
            };
            pageBtnLayout.addView(_pageNextBtn);
            _pageNextBtn.setImageResource(R.drawable.page_next_up);
            _pageNextBtn.setOnTouchListener(this);
            setPageBtnState(_pageNextBtn, BTN_STATE.UP);
        }

        // Prev
        {
            _pagePrevBtn = new ImageView(this) {
                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    MyLog.d(this, " w = " + w + " h = " + h + " oldw = "
                            + oldw + " oldh = " + oldh);
                    int x = (int) (_resHelper.getFloatFromSp(
                            R.string.key_sp_page_prev_btn_x_rel, 0) * _dispWidth);
                    int y = (int) (_resHelper.getFloatFromSp(
                            R.string.key_sp_page_prev_btn_y_rel, 0) * _dispHeight);
                    // Same scheme mirrored to the left. The default is half the button plus the
                    // left slider width, e.g. 60 + 40 = 100, at height/2.
                    if (x == 0 && y == 0) {
                        x = _resHelper.getIntFromSp(R.string.key_sp_page_prev_btn_x,
                                _pagePrevBtn.getWidth() / 2
                                        + _sliderLView.getWidth());
                        y = _resHelper.getIntFromSp(R.string.key_sp_page_prev_btn_y,
                                _dispHeight / 2);
                    }
                    MyLog.d(this, "Prev :  x = " + x + " y = "
                            + y + " _dispWidth = " + _dispWidth
                            + " _dispHeight = " + _dispHeight);
                    setPageBtnPos(_pagePrevBtn, x, y);
                }
            };
            pageBtnLayout.addView(_pagePrevBtn);
            _pagePrevBtn.setImageResource(R.drawable.page_prev_up);
            _pagePrevBtn.setOnTouchListener(this);
            setPageBtnState(_pagePrevBtn, BTN_STATE.UP);
        }

        // Reads the same keys and fallback as the next button, so both resolve to one point.
        _fukidashiNextView = new ImageView(this) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                MyLog.d(this, " w = " + w + " h = " + h + " oldw = "
                        + oldw + " oldh = " + oldh);
                int x = (int) (_resHelper.getFloatFromSp(
                        R.string.key_sp_page_next_btn_x_rel, 0) * _dispWidth);
                int y = (int) (_resHelper.getFloatFromSp(
                        R.string.key_sp_page_next_btn_y_rel, 0) * _dispHeight);
                if (x == 0 && y == 0) {
                    x = _resHelper.getIntFromSp(
                            R.string.key_sp_page_next_btn_x, _dispWidth
                                    - _pageNextBtn.getWidth() / 2
                                    - _sliderRView.getWidth());
                    y = _resHelper.getIntFromSp(
                            R.string.key_sp_page_next_btn_y, _dispHeight / 2);
                }
                MyLog.d(this, "Next fukidashi :  x = " + x
                        + " y = " + y + " _dispWidth = "
                        + _dispWidth + " _dispHeight = "
                        + _dispHeight);
                setPageBtnPos(_pageNextBtn, x, y);
            }
        };
        pageBtnLayout.addView(_fukidashiNextView);
        _fukidashiNextView.setImageResource(R.drawable.fukidashi_move_next);
        _fukidashiNextView.setVisibility(View.INVISIBLE);
        // The int form of setAlpha takes 0–255, so 170 is about two thirds opaque.
        _fukidashiNextView.setAlpha(170);

        _fukidashiPrevView = new ImageView(this) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                MyLog.d(this, " w = " + w + " h = " + h + " oldw = "
                        + oldw + " oldh = " + oldh);
                int x = (int) (_resHelper.getFloatFromSp(
                        R.string.key_sp_page_prev_btn_x_rel, 0) * _dispWidth);
                int y = (int) (_resHelper.getFloatFromSp(
                        R.string.key_sp_page_prev_btn_y_rel, 0) * _dispHeight);
                if (x == 0 && y == 0) {
                    x = _resHelper.getIntFromSp(R.string.key_sp_page_prev_btn_x,
                            _pagePrevBtn.getWidth() / 2
                                    + _sliderLView.getWidth());
                    y = _resHelper.getIntFromSp(R.string.key_sp_page_prev_btn_y,
                            _dispHeight / 2);
                }
                MyLog.d(this, "Prev fukidashi:  x = " + x
                        + " y = " + y + " _dispWidth = "
                        + _dispWidth + " _dispHeight = "
                        + _dispHeight);
                setPageBtnPos(_pagePrevBtn, x, y);
            }
        };
        pageBtnLayout.addView(_fukidashiPrevView);
        _fukidashiPrevView.setImageResource(R.drawable.fukidashi_move_prev);
        _fukidashiPrevView.setVisibility(View.INVISIBLE);
        _fukidashiPrevView.setAlpha(170);

        // The camera button exists only in the memory-mode layout, which is why it is wired up
        // only in that mode below.
        if (_resHelper.isMemoryMode()) {
            _topScreenView = getLayoutInflater().inflate(R.layout.top_screen_dm, null);
        } else {
            _topScreenView = getLayoutInflater().inflate(R.layout.top_screen, null);
        }
        _topScreenView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        _mainLayout.addView(_topScreenView);

        {
            // These lookups work because _topScreenView was added to _mainLayout just above.
            // Moving that addView after this block would make them return null.
            ImageButton btnOpen = (ImageButton) this
                    .findViewById(R.id.top_btn_open);
            btnOpen.setOnClickListener(this);
            ImageButton btnPrev = (ImageButton) this
                    .findViewById(R.id.top_btn_prev);
            btnPrev.setOnClickListener(this);
            ImageButton btnTutorial = (ImageButton) this
                    .findViewById(R.id.top_btn_tutorial);
            btnTutorial.setOnClickListener(this);
            if (_resHelper.isMemoryMode()) {
                ImageButton btnCamera = (ImageButton) this
                        .findViewById(R.id.top_btn_camera);
                btnCamera.setOnClickListener(this);
            }
        }

        {
            _tutorialLayout = getLayoutInflater().inflate(R.layout.tutorial,
                    null);
            _mainLayout.addView(_tutorialLayout);
            _tutorialView = (WebView) _tutorialLayout
                    .findViewById(R.id.tuWevView);

            endTutorial();

            _prgBar = (ProgressBar) _tutorialLayout
                    .findViewById(R.id.tuProgressBar);
            _prgBar.setVisibility(View.INVISIBLE);

            // _prgBar is static and shared, so these callbacks update whichever bar the latest
            // onCreate looked up.
            _tutorialView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each link navigated inside the tutorial is passed to an external ACTION_VIEW
                    // handler.
                    view.stopLoading();

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MainViewerActivity.this.startActivity(i);

                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url,
                                          Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // 表示を「ON」にする
                    _prgBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // 表示を「OFF」にする
                    _prgBar.setVisibility(View.INVISIBLE);
                }
            });
        }

        // The browser view exists only in EJ mode and is a quarter of the display tall, e.g. 1920
        // / 4 = 480. In other modes it is null, so callers must check for that.
        if (_resHelper.isEJMode()) {
            _webBrowserView = new WebBrowseView(this);
            _mainLayout.addView(_webBrowserView);
            _webBrowserView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, _dispHeight / 4));
            _webBrowserView.setVisibility(View.INVISIBLE);
        } else {
            _webBrowserView = null;
        }

        // 設定値を変換
        convertSettingValue();
        // 設定値初期化
        setInitialSettingValues();
        // 設定値読み込み
        getSettingValues();
        // 表示領域設定値を読み込み
        {
            // The stored region wins. The default is whatever _currentDisplayRegion holds after
            // the settings calls above, so this block must stay after them.
            int val = _resHelper.getIntFromSp(
                    R.string.key_sp_display_region,
                    displayRegion2Int(_currentDisplayRegion));
            _currentDisplayRegion = int2DisplayRegion(val);
        }

        settingsForSmartWatch();

        // Must run before the start-index lookup below, which reads _fileManagerJ or
        // _fileManagerE.
        setFilePath(filePathJ, filePathE);

        // A file opened from an intent starts at the manager's start index. Only the current
        // language's index is replaced; the other keeps its saved value.
        if (uriFromIntent != null) {
            if (_currentLanguage == 0) {
                _indexJ = _fileManagerJ.getStartIndex();
            } else {
                _indexE = _fileManagerE.getStartIndex();
            }
        }

        // The top screen is shown when its checkbox is on (default true) and the intent did not
        // ask to hide it. Otherwise the first image is shown, and the top screen is the fallback
        // if that fails.
        if (_resHelper.getBooleanFromSp(R.string.key_sp_top_screen_cbox, true)
                && visibility != View.INVISIBLE) {
            MyLog.d(this, "start show top screen");
            showTopScreen();
        } else {
            MyLog.d(this, "start displayFirstImage");
            if (!displayFirstImage()) {
                showTopScreen();
            }
        }
    }

}
