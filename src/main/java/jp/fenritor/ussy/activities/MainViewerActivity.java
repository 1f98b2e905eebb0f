/*
 * Drives a page viewer for image folders and zip or rar archives. An optional English side has its
 * own page index, which moves with the Japanese index while the two sides are linked. onCreate
 * restores paths, indexes and language from shared preferences, picks a file manager per side by
 * file extension in setFilePath, and builds the image view, sliders, page buttons and overlays. It
 * then reads the settings and shows either the top screen or the saved page. Page turns from
 * buttons, sliders, flicks, volume keys, device tilt and broadcast watch commands all go through
 * displayNextImage, displayPreviousImage or displayAt, which change _indexJ, _indexE and the
 * spread region, call startDisplayImage and store the result. In memory mode each page's marker
 * lines are saved before a turn and loaded after it; most state lives in fields shared by these
 * handlers, and getSettingValues must run after the views exist because it applies settings to
 * them.
 */
package jp.fenritor.ussy.activities;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import java.io.File;
import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;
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
import jp.fenritor.ussy.views.DisplayImageView.DisplayRegion;
import jp.fenritor.ussy.views.DisplayImageView.InitialPosition;
import jp.fenritor.ussy.views.DisplayImageView.ScalePolicy;
import jp.fenritor.ussy.views.DisplayImageView.SpreadMode;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.MarkerControllerView;
import jp.fenritor.ussy.views.MarkerEditorView;
import jp.fenritor.ussy.views.MarkerScoringView;
import jp.fenritor.ussy.views.WebBrowseView;

/**
 * One instance receives callbacks from the acceleration, file selector and bookmark dialogs, from
 * RotationManager and from the marker controller. It is also the touch listener for the image
 * view, the sliders and both page buttons, and the click listener for the top screen buttons.
 * onTouch tells these touch sources apart by comparing the view against the fields that hold them.
 */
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
     * onActivityResult matches this request code by the constant. The other request codes are
     * matched there by literal case values. A result other than RESULT_OK in memory mode makes the
     * marker controller read its settings again.
     */
    public static final int ACT_OPEN_MARKER_SETTING = 1004;

    /**
     * This package name is used twice: to build PR_MARKET_URL, and in onCreateOptionsMenu, where
     * the PR item is added only when no package of this name is installed.
     */
    private static final String PR_PATH = "jp.fenritor.ussy.mydrillbookmaker";
    private static final String KEY_SERVICE_PATH = "jp.fenritor.ussy.mydrillbookmakerkey.MDMKeyService";

    //外部ストレージに保存するファイルの名前
    private static final String LOCAL_FILE_BOOKMARK = "bookbark.txt";
    /**
     * The file name given to the BookMarkManager that keeps the open history; openHistory lists it
     * and fileOpenDialogResult and onClickBookMarkList append to it.
     */
    private static final String LOCAL_FILE_HISTORY = "history.txt";
    /**
     * Score file name; its BookMarkManager is created only in memory mode, so _saveScoreManager
     * stays null in other modes.
     */
    private static final String LOCAL_FILE_SCORE = "score.txt";

    //設定ファイルの値のキー
    private final String KEY_SETUP_SELECTED;


    /**
     * Chooses the DisplayImageView animation played after a page turn; SLIDE and ROTATE pick their
     * left or right variant from the scroll direction setting, and nothing plays when the
     * animation setting is off.
     */
    enum ANIMATION_KIND { ALPHA, SLIDE, ROTATE }

    //アクティビティとして扱い方をインスタンスでも扱いやすいように、Staticで作る。
    private static MainViewerActivity _instance = null;

    /**
     * Alpha on the 0 to 255 scale of ImageView.setAlpha(int), given to an idle slider whose
     * display setting is visible; a touched slider is raised to 255.
     */
    private final int SLIDER_ALPHA;

    //各種のActivityに行くためのパラメータ
    private final int ACT_OPEN_FILE_PANEL;
    /**
     * Like the other request codes, these are assigned in the constructor, and onActivityResult
     * switches on the literals 1001, 1002, 1003 and 1005, so each assignment must keep matching
     * its case value.
     */
    private final int ACT_OPEN_SETUP_PANEL;
    private final int ACT_OPEN_GALLERY;
    private final int ACT_OPEN_CAMERA;

    /**
     * Values stored in _currentLanguage and under key_sp_language; bookmarks and history store the
     * language as the strings "J" and "E" instead.
     */
    private final int LANGUAGE_JAPANESE;
    private final int LANGUAGE_ENGLISH;

    /**
     * Fraction of the display width that the image must be pulled past its edge before onScroll
     * turns the page.
     */
    private final float DRUG_GAP_X;
    private final float DRUG_GAP_Y;

    private final float EDGE_RESION_SIDE;
    private final float EDGE_RESION_BOTTOM;

    /**
     * Each threshold is a percentage of the display width, compared with the Manhattan distance
     * |dx|+|dy| of the finger since the last reference point. On a 1080 px wide display this gives
     * 5.4 px for the minimum, 32.4 px for deciding a move restriction and 108 px for the maximum.
     */
    private final float MOVE_JADGE_DISTANCE_MIN_R;   //縦横移動が決定する閾値
    private final float MOVE_JADGE_DISTANCE_MIN_FOR_MOVE_RESTRICTION_R;   //縦横移動が決定する閾値
    private final float MOVE_JADGE_DISTANCE_MAX_R;  //これ以上移動があったらホントにAction_Moveか調査
    /**
     * Multipliers passed as the third argument of DisplayImageView.move for image drags;
     * getSettingValues picks one of the three from the sensitivity setting, with NORMAL for an
     * unknown value.
     */
    private final float MOVE_SENSITIVITY_LOW;
    private final float MOVE_SENSITIVITY_NORMAL;
    private final float MOVE_SENSITIVITY_HIGH;

    //コントロールボタンの長押し判定 ms
    private final int LONG_PRESS_TIME;

    /**
     * Width in pixels a hint bubble is placed as if it had, when it is measured narrower than
     * this, so a bubble not yet laid out still lands centred over its button.
     */
    private final int FUKIDASHI_WIDTH;


    //レーティングのトースト表示の頻度（起動回数）
    private final int RATING_DIALOG_INTERVAL;
    /**
     * The rating dialog on Back needs both this many days since it was last shown and
     * RATING_DIALOG_INTERVAL counted exits.
     */
    private final int RATING_DIALOG_DATE_INTERVAL;

    /**
     * Created in the constructor; it delays the long-press runnable of the page buttons, and the
     * same runnable is removed from it on release or when the finger leaves.
     */
    Handler _handler;

    //サービスのメッセンジャー
    private Messenger _ServiceMessenger;    //サービスからのメッセンジャー
    /**
     * _SelfMessenger goes out as replyTo with the key request, so the service's answer arrives at
     * ResponseHandler; _ServiceMessenger is built from the binder once the service connects.
     */
    private Messenger _SelfMessenger;       //サービスに渡す自分自身のメッセンジャー

    //サービスとの接続
    private ServiceConnection _Connection;


    //デコード系変数
    private String _encKey;
    private static final String CMN_KEY_TEXT1 = "ussy119mydrill12";
    private static final String CMN_KEY_TEXT2 = "ussy119mydrill34";


    //Viewインスタンス
    private WebBrowseView _webBrowserView;

    /**
     * Created in code rather than inflated, and added to the layout_for_display_image_view frame
     * in onCreate; this activity is its touch listener and feeds its events to both gesture
     * detectors.
     */
    private DisplayImageView _displayImageView;

    /**
     * One WebView serves both the tutorial and the download page; _isTutorial and _isDownload
     * record which one it was last loaded with.
     */
    private WebView _tutorialView;

    /**
     * Root layout that onCreate fills in order: marker views, page button layout, top screen,
     * tutorial layout and, in EJ mode, the web browser view.
     */
    private RelativeLayout _mainLayout;

    /**
     * Hint bubbles above the page buttons; they are shown in the DOWN state when the hint setting
     * is on, and always in the SPECIAL state.
     */
    private ImageView _fukidashiNextView;
    private ImageView _fukidashiPrevView;
    /**
     * Exists only in memory mode; its close button and the Back key both go through hideNavigator,
     * which saves its checkbox.
     */
    private View _navigatorView;

    /**
     * Right, left and bottom slider frames from the layout. Each one's function comes from the
     * slider settings, and setting it to "not use" makes it INVISIBLE.
     */
    private FrameLayout _sliderLView;
    private FrameLayout _sliderRView;
    private FrameLayout _sliderBView;
    /**
     * Inflated tutorial layout holding _tutorialView and the progress bar; endTutorial hides it.
     */
    private View _tutorialLayout;

    /**
     * Top screen overlay. _isTopScreenFlag mirrors its visibility, and while that flag is set, the
     * page button, slider and image touch handlers return without acting.
     */
    private View _topScreenView;
    /**
     * Shown only while acceleration control is enabled: the NG icon while the device moves, and
     * the OK icon when still if the display setting is on.
     */
    private ImageView _imageAccelerationIcon;

    /**
     * Created in code with an onSizeChanged override, so each button can place itself once its own
     * size is known.
     */
    private ImageView _pagePrevBtn;
    private ImageView _pageNextBtn;


    //LinkEJボタン
    private ImageView _unlinkIcon;

    //AccelerationDialogのクラスインスタンス
    AccelerationDialog _accelerationDialog;

    //ProgressBarのクラス
    private ProgressBar _prgBar = null;

    //ジェスチャー用Detector
    private GestureDetector _gestureDetector;
    /**
     * Fed only the image view's events in onTouch, and only when _gestureDetector did not consume
     * the event.
     */
    private ScaleGestureDetector _scaleGestureDetector;

    //モーション分析用変数
    private float _start_x;                 //タッチ開始X座標
    /**
     * Reference point shared by the slider and image drag handlers. Each applied move resets it to
     * the current finger position, so every move uses only the distance since the previous event.
     */
    private float _start_y;                 //タッチ開始Y座標
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast _toast;
    private Vibrator _vibrator;


    /**
     * Compared with the freshly read setting in getSettingValues; a change there makes the caller
     * reload the page.
     */
    DisplayImageView.InitialPosition _initialPosition;

    /**
     * Scale policy for page turns. Where a new file is opened, PREVIOUS is replaced by FIT_AUTO.
     */
    DisplayImageView.ScalePolicy _adjustMode;

    //モーション分析用変数
    float _down_point_x;
    /**
     * Set with _start_x and _start_y at touch-down on the image and not moved by later drag
     * events.
     */
    float _down_point_y;

    //色々回転用
    private RotationManager _rotationManager;

    //FIleManager群
    private FileManagerBase _fileManagerE;
    /**
     * One manager per file type for the English side, created once in onCreate. setFilePath points
     * _fileManagerE at one of them, and comparisons such as _fileManagerE == _iManagerE tell
     * whether the side is a plain image list.
     */
    private FileManagerImages _iManagerE;
    private FileManagerRar _rManagerE;
    private FileManagerZip _zManagerE;

    /**
     * Japanese-side counterparts of the managers above; many memory-mode paths always use
     * _fileManagerJ, whichever language is shown.
     */
    private FileManagerBase _fileManagerJ;
    private FileManagerImages _iManagerJ;
    private FileManagerRar _rManagerJ;
    private FileManagerZip _zManagerJ;

    /**
     * Page index of each side, chosen by getCurrentIndex from _currentLanguage and stored under
     * key_sp_index_j and key_sp_index_e after each turn.
     */
    private int _indexE;
    private int _indexJ;

    //EJリンクしてるかフラグ
    boolean _linkEJindexFlag;

    /**
     * Set on touch-down or drag when the finger is within 20.0 of a marker line. Double taps are
     * ignored while it is true, and a single tap acts on markers only while it is true.
     */
    boolean _isOnLine;


    /**
     * Page jump dialog and its two inputs, rebuilt on every showPageSelectDialog call; the text
     * watcher and seek bar listener reach each other through these fields.
     */
    SeekBar _pageSelectSeekBar;
    EditText _pageSelectEditText;
    Dialog _pageSelectDialog;

    //スコアリング用変数群
    BookMarkManager _saveScoreManager;

    //Languageファイル
    int _currentLanguage;

    //Dialogヘルパー
    DialogHelper _dialogHelper;

    //ResourceHelper
    ResourceHelper _resHelper;

    //画面サイズ
    int _dispWidth;
    /**
     * Display size read once in onCreate; page button positions, slider zoom rates and drag
     * thresholds are all derived from it.
     */
    int _dispHeight;

    //MenuItemの収納変数群
    MenuItem _menuItemOpen;
    /**
     * Filled by onCreateOptionsMenu. Items that the current mode does not add stay null, which is
     * why onPrepareOptionsMenu checks the language, link, tutorial, download and rotation items
     * for null.
     */
    MenuItem _menuItemBookMark;
    MenuItem _menuItemAcceleration;
    MenuItem _menuItemPageJump;
    MenuItem _menuItemTutorial;
    MenuItem _menuItemSetup;
    MenuItem _menuItemFileOperation;
    MenuItem _menuItemLink;
    MenuItem _menuItemLanguage;
    MenuItem _menuItemDownload;
    MenuItem _menuItemCamera;
    MenuItem _menuItemRotation;
    MenuItem _menuItemMarker;
    MenuItem _menuItemTopScreen;
    MenuItem _menuItemProductKey;
    MenuItem _menuItemWebBrows;
    MenuItem _menuItemPR;
    MenuItem _menuItemSmartWatch;

    //動いているかフラグ
    boolean _movingFlag;

    /**
     * True from a slider touch-down until release. Slider move events are ignored while it is
     * false, and it is cleared early after a zoom memory error, when the finger leaves the bottom
     * slider, or after a single flip when continuous flipping is off.
     */
    boolean _scrollingFlag;
    boolean _zoomingFlag;

    /**
     * Menu item ids; onOptionsItemSelected switches on the literal values 0 to 17, so each id must
     * keep the value given in the constructor.
     */
    final int MN_ID_E_J;
    final int MN_ID_LINK_EJ;
    final int MN_ID_OPEN;
    final int MN_ID_BOOKMARK;
    final int MN_ID_ACCELERATION;
    final int MN_ID_PAGE_JUMP;
    final int MN_ID_TUTORIAL;
    final int MN_ID_FILE_OPERATION;
    final int MN_ID_SETUP;
    final int MN_ID_WEB_BROWS;
    final int MN_ID_DOWNLOAD;
    final int MN_ID_ROTATION;
    final int MN_ID_MARKER;
    final int MN_ID_TOP_SCREEN;
    final int MN_ID_CAMERA;
    final int MN_ID_PRODUCTKEY;
    final int MN_ID_PR;
    final int MN_ID_SMARTWATCH;

    //設定ファイルの変数達
    private String _setupVolumeBtn;
    /**
     * Read by updateAccelerationSettings from the plain preference store, not by getSettingValues;
     * onRotate compares it with direction1 and direction2.
     */
    private String _setupAccelerationDirection;
    /**
     * With val_direction_right, a flick pulling the image right turns forward, the bottom slider
     * turns forward when dragged right, next-page slides play the right animation, and
     * updatePageBtnPos puts the next button on the right edge.
     */
    private String _setupScrollDirection;
    /**
     * Null until the first getSettingValues call, so that first call always counts as a change,
     * resets _currentDisplayRegion and requests a reload.
     */
    private DisplayImageView.SpreadMode _setupSpreadMode;

    /**
     * Enables page turns by dragging the image past its edge in onScroll.
     */
    private boolean _setupFlickFlip;
    /**
     * When off, one bottom-slider flip ends the slider drag; when on, each further 70 px of drag
     * flips again.
     */
    private boolean _setupContScroll;

    private boolean _setupVibration;
    /**
     * Passed to DisplayImageView and to both file choosers. In startDisplayImage, when it is on
     * and the manager cannot decode an input stream for the page, the page is loaded from a File.
     */
    private boolean _setupSafeMode;

    //アニメーション設定
    private boolean _setupAnimationEnable;

    //加速度センサ設定
    private boolean _setupAccelerationEnable;
    private boolean _setupAccelerationDisplay;
    /**
     * When false, tilts that map to the previous page are ignored in onRotate after vibrating.
     */
    private boolean _setupAccelerationPrevious;

    //スライダーボタン設定
    private boolean _setupSliderBVisible;
    /**
     * When false, the matching idle slider gets alpha 0, but its view visibility is not changed,
     * so it still takes touches.
     */
    private boolean _setupSliderRVisible;
    private boolean _setupSliderLVisible;


    /**
     * One of the val_slider values (zoom, scroll, flip or not use) per slider; the touch handlers
     * compare against these strings on every move event.
     */
    private String _setupSliderB;
    private String _setupSliderR;
    private String _setupSliderL;

    /**
     * When on, an image drag is locked to one axis once the finger has moved far enough, and watch
     * presses keep only their larger axis.
     */
    private boolean _setupMoveRestriction;

    /**
     * val_visible gives the buttons alpha 255 and val_visible_slightly alpha 100; any other value,
     * val_invisible included, gives alpha 0 without hiding the views.
     */
    private String _setupPageBtnVisible;
    private boolean _setupPageBtnShowHint;

    /**
     * Limits onScroll to one page turn per gesture; it is reset on each touch-down on the image.
     */
    boolean _moveFlippedFlag;

    //拡大縮小モードか
    boolean _scalingFlag;

    /**
     * Axis lock for the current image drag, reset to NONE at touch-down and when the finger leaves
     * a marker line.
     */
    MOVE_RESTRICTION _moveRestriction;

    //シークバードラッグ中フラグ
    boolean _seekBarDruggingFlag;

    //回転中か
    boolean _rotationFlag;

    //Topスクリーンか
    boolean _isTopScreenFlag;

    //移動方向の制限
    enum MOVE_RESTRICTION
    {
        /**
         * Axis not yet decided; the drag moves freely until the restriction setting picks one.
         */
        NONE,
        HORIZONTAL,
        VERTICAL,
        /**
         * A drag in this state returns on every move event without moving the image.
         */
        INHIBIT
    }

    //動きの感度
    private float _moveSensitivity;

    //マーケットのURI
    private String MARKET_URL;
    private String PR_MARKET_URL;
    private String SMART_VIEWER_CONTROLLER_MARKET_URL;


    //マーカー、スコアリング関連
    private final int LIMIT_RELEASED_LINE_NUM; //リリース版の閲覧可能なスコアリング線の本数
    /**
     * The editor and scoring panels are created in code; a touch on any other view disables both
     * in onTouch.
     */
    private MarkerEditorView _markerEditorView;
    private MarkerControllerView _markerControllerView;
    private MarkerManager _markerMgr;
    private MarkerScoringView _markerScoringView;

    //画像Viewの表示領域の保持変数
    DisplayImageView.DisplayRegion _currentDisplayRegion;

    //ブロードキャストレシーバー
    BroadcastReceiver _receiver;

    //ファイラーを経由してのStartかフラグ
    Boolean _startFromIntent;

    //カメラ関連変数
    String _capturedImagePath;
    Uri _capturedImageUri;


    /**
     * Two BookMarkManager instances on separate files: explicit bookmarks and the automatic
     * history, both renamed together when a file is renamed.
     */
    BookMarkManager _bookMarkManager;
    BookMarkManager _historyManager;
    /**
     * Visibilities saved by onClickMarkerStart and put back by onClickMarkerEnd; the previous
     * button is restored from the next button's saved value.
     */
    int _tmpVisibilityPageBtn;
    int _tmpVisibilitySliderB;
    int _tmpVisibilitySliderL;
    int _tmpVisibilitySliderR;

    //スマートViewerController対応
    private final String SMART_VIEWER_CONTROLLER_PACKAGE;
    /**
     * Starts the watch controller from the menu and stops it in onDestroy when its package is
     * installed.
     */
    SmartExtensionHelper _smartExtensionHelper;


    /**
     * Says the WebView holds the download page; isDownload also needs the WebView to be visible.
     */
    boolean _isDownload;

    /**
     * Set by the long-press runnable. While it is set, button moves drag the button instead of
     * pressing it, and release saves the new position.
     */
    boolean _longPressedFlag;

    /**
     * The button the long-press runnable acts on, set at each touch-down.
     */
    ImageView _currentPageBtn;

    boolean _isTutorial;

    //スマートウォッチ関連
    private Timer _smartExtensionTimer;
    /**
     * Offset applied on each watch move step, computed from the press position relative to the
     * centre of the watch screen.
     */
    private int _smartExtensionPosX;
    private int _smartExtensionPosY;
    /**
     * Created in the constructor, so the Timer thread can post move steps to it and have them run
     * on the thread that built the activity.
     */
    private Handler _smartExtensionHandler;


    /**
     * 実行するRunnable
     */
    private final Runnable setPageBtnSpecialRunnable;

    /**
     * ボタンの状態
     */
    enum BTN_STATE
    {
        /**
         * Idle look: the button's configured alpha, with its bubble hidden.
         */
        UP,
        /**
         * Pressed look: full alpha, and the hint bubble if the hint setting is on.
         */
        DOWN,
        /**
         * Reached by a long press; the button follows the finger and shows the moving bubble.
         */
        SPECIAL
    }


    /**
     * GestureDetector のOnGestureListener
     */
    private final GestureDetector.SimpleOnGestureListener onGestureListener;

    /**
     * ScaleGestureDetector のリスナー
     */
    private ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener;


    //設定バージョン
    final int CURRENT_SETTING_VERSION;

    /**
     * Assigns each blank final once, and the handlers and market URLs the class reads.
     */
    public MainViewerActivity() {
        // Extra name under which the setup screen returns which item was chosen; onActivityResult
        // reads it.
        KEY_SETUP_SELECTED = "setup_selected";
        SLIDER_ALPHA = 50;
        ACT_OPEN_FILE_PANEL = 1001;
        ACT_OPEN_SETUP_PANEL = 1002;
        ACT_OPEN_GALLERY = 1003;
        // There is no 1004 here, because ACT_OPEN_MARKER_SETTING takes that request code.
        ACT_OPEN_CAMERA = 1005;
        LANGUAGE_JAPANESE = 0;
        LANGUAGE_ENGLISH = 1;
        DRUG_GAP_X = 0.1f;
        DRUG_GAP_Y = 0.1f;
        EDGE_RESION_SIDE = 0.1f;
        EDGE_RESION_BOTTOM = 0.1f;
        // The three drag thresholds are percentages of the display width; see the comment on their
        // fields.
        MOVE_JADGE_DISTANCE_MIN_R = 0.5f;
        MOVE_JADGE_DISTANCE_MIN_FOR_MOVE_RESTRICTION_R = 3;
        MOVE_JADGE_DISTANCE_MAX_R = 10;
        MOVE_SENSITIVITY_LOW = 0.5f;
        MOVE_SENSITIVITY_NORMAL = 1.0f;
        MOVE_SENSITIVITY_HIGH = 3.0f;
        // Milliseconds a page button must stay pressed before the long-press runnable switches it
        // to move mode.
        LONG_PRESS_TIME = 1500;
        FUKIDASHI_WIDTH = 200;
        // Five counted exits and two days since the last showing, checked together on Back.
        RATING_DIALOG_INTERVAL = 5;
        RATING_DIALOG_DATE_INTERVAL = 2;
        MN_ID_E_J = 0;
        MN_ID_LINK_EJ = 1;
        MN_ID_OPEN = 2;
        MN_ID_BOOKMARK = 3;
        MN_ID_ACCELERATION = 4;
        MN_ID_PAGE_JUMP = 5;
        MN_ID_TUTORIAL = 6;
        MN_ID_FILE_OPERATION = 7;
        MN_ID_SETUP = 8;
        MN_ID_WEB_BROWS = 9;
        MN_ID_DOWNLOAD = 10;
        MN_ID_ROTATION = 11;
        MN_ID_MARKER = 12;
        MN_ID_TOP_SCREEN = 13;
        MN_ID_CAMERA = 14;
        MN_ID_PRODUCTKEY = 15;
        MN_ID_PR = 16;
        MN_ID_SMARTWATCH = 17;
        LIMIT_RELEASED_LINE_NUM = 3;
        SMART_VIEWER_CONTROLLER_PACKAGE = "jp.fenritor.ussy.extension.svcontroller";
        // convertSettingValue compares the stored setting version with this value, converts old
        // keys when they differ, and stores this value.
        CURRENT_SETTING_VERSION = 1;

        // The app's own store page, opened from the rating dialog and from the setup screen's rate
        // item.
        MARKET_URL = "market://details?id=jp.fenritor.ussy.shviewer";
        PR_MARKET_URL = "market://details?id=" + PR_PATH;
        SMART_VIEWER_CONTROLLER_MARKET_URL = "market://details?id=" + SMART_VIEWER_CONTROLLER_PACKAGE;
        // Points at the most recently constructed instance; the delete dialog uses it as the
        // Context for its toasts.
        _instance = this;
        // Made true in onCreate only after a file URI has been taken from the starting intent and
        // logged; displayFirstImage then stores that file as the saved one.
        _startFromIntent = false;
        // Both handlers bind to the looper of the constructing thread.
        _handler = new Handler();
        _smartExtensionHandler = new Handler();

        // 長押しでページボタンを移動可能にする
        setPageBtnSpecialRunnable = new Runnable() {
            // Posted at page-button touch-down with LONG_PRESS_TIME delay and removed on release,
            // cancel, or when the finger leaves the button; if it runs, the next move events drag
            // the button.
            public void run() {
                _longPressedFlag = true;
                doVibrate();
                setPageBtnState(_currentPageBtn, BTN_STATE.SPECIAL);
            }
        };

        // Gesture callbacks for the image view only, returning false to leave an event unused
        // whenever the top screen is shown or the marker controller is editing.
        onGestureListener = new GestureDetector.SimpleOnGestureListener() {
            // ダブルタップでズーム切り替え
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A tap on a marker line does not zoom; _isOnLine was set by the touch-down
                // handler before the detector saw the second tap.
                if (isTopScreen() || _isOnLine || _markerControllerView.isEditing()) return false;
                return _displayImageView.zoomUpDown(e.getX(), e.getY());
            }

            // メモリモード：線のタップで編集パネル、採点モードでは正誤の切り替え
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Tap handling for markers runs only in memory mode and only when the tap landed
                // on a line.
                if (isTopScreen() || !_resHelper.isMemoryMode() || !_isOnLine || _markerControllerView.isEditing()) return false;
                // Image-list files are addressed by marker index 0 and archives by their page
                // index, as in the touch-down handler.
                int index = getCurrentFileManager().getFileType() == FileManagerBase.FileType.IMAGE ? 0 : getCurrentIndex();
                if (_markerMgr.isScoringMode()) {
                    // changeLineVisibility returns -1 when no line is at the tap; otherwise the
                    // scoring panel opens at the tap point with the returned position.
                    int pos = _markerMgr.changeLineVisibility(index, e.getX(), e.getY());
                    if (pos != -1) _markerScoringView.show(pos, e.getX(), e.getY());
                } else {
                    // Outside scoring mode, a tap on a line opens the editor panel for that line.
                    _markerEditorView.showIfOnLine(index, e.getX(), e.getY());
                }
                return true;
            }

            // 画像を端からDRUG_GAP_X以上引き出したらページめくり（1ジェスチャ1回）
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // No flip while pinching, after this gesture already flipped, on the top screen or
                // while the marker controller edits.
                if (!_setupFlickFlip || _moveFlippedFlag || _scalingFlag || isTopScreen() || _markerControllerView.isEditing()) return false;
                // How far the image is pulled past its edge; the sign tells the side.
                int overX = _displayImageView.getImageOverX(0);
                // On a 1080 px wide display the limit is 108 px, so an overhang of 50 px does
                // nothing and one of 120 px turns the page.
                if (Math.abs(overX) < DRUG_GAP_X * _dispWidth) return false;
                _moveFlippedFlag = true;
                // Clearing _movingFlag makes the image drag handler ignore the rest of this
                // gesture.
                _movingFlag = false;    // the rest of this gesture drags nothing
                // The overhang is snapped back before the new page is shown.
                _displayImageView.revertImagePosIfOut();
                doVibrate();
                // Pulling right with the right scroll direction, or left with the left one, goes
                // forward; the other two cases go back.
                if ((overX > 0) == _setupScrollDirection.equals(getString(R.string.val_direction_right))) {
                    displayNextImage(ANIMATION_KIND.SLIDE);
                } else {
                    displayPreviousImage(ANIMATION_KIND.SLIDE);
                }
                return true;
            }
        };

        // ピンチでズーム
        onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning false on the top screen makes the detector skip the whole pinch, and
                // _scalingFlag stays false.
                _scalingFlag = !isTopScreen();
                return _scalingFlag;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is relative to the previous callback, and the zoom is centred
                // on the pinch focus point.
                return _displayImageView.zoomAt(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), false);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Clearing the flag lets flicks and memory-mode drags act again.
                _scalingFlag = false;
            }
        };
    }


    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, which comes later in this
        // method.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        MyLog.i(this, "--onCreate--");

        // Display情報を取得
        {
            // Read once here, so any later size change is not reflected in the derived positions
            // and thresholds.
            Display disp = getWindowManager().getDefaultDisplay();
            _dispWidth = disp.getWidth();
            _dispHeight = disp.getHeight();
            MyLog.d(this, "Display = " + _dispWidth + " , " + _dispHeight);
        }

        // Each side has its own zip, rar and image manager; setFilePath only switches which of
        // them the side uses.
        _zManagerJ = new FileManagerZip();
        _zManagerE = new FileManagerZip();
        _rManagerJ = new FileManagerRar();
        _rManagerE = new FileManagerRar();
        _iManagerJ = new FileManagerImages();
        _iManagerE = new FileManagerImages();

        // 傾き関連
        _rotationManager = new RotationManager(this);
        _rotationManager.SetListener(this);

        // Bookmarks and history are separate files managed by the same class.
        _bookMarkManager = new BookMarkManager(this, LOCAL_FILE_BOOKMARK);
        _historyManager = new BookMarkManager(this, LOCAL_FILE_HISTORY);

        // ResourceHelper wraps both preference stores and the mode flags (EJ mode, memory mode,
        // key authentication) used throughout this class.
        _resHelper = new ResourceHelper(this);
        _dialogHelper = new DialogHelper(this);
        // ページボタンの表示設定はgetSettingValues()で読むまで「表示」
        _setupPageBtnVisible = getString(R.string.val_visible);

        // Used to start and stop the watch controller package.
        _smartExtensionHelper = new SmartExtensionHelper(this);

        // The score store exists only in memory mode; the scoring callbacks use it without a null
        // check.
        if (_resHelper.isMemoryMode()) {
            _saveScoreManager = new BookMarkManager(this, LOCAL_FILE_SCORE);
        }

        // Both detectors call the listeners built in the constructor.
        _gestureDetector = new GestureDetector(this, onGestureListener);
        _scaleGestureDetector = new ScaleGestureDetector(this,
                onScaleGestureListener);

        // Used by doVibrate, and only when the vibration setting is on.
        _vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        {
            // 起動回数と初回起動日の記録
            int openCount = _resHelper.getIntFromSp(
                    R.string.key_sp_open_count, 0);
            // Launch count, stored after each increment below.
            MyLog.i(new Throwable(), "openCount = "
                    + openCount);
            // On the first launch the date goes into both the first-launch key and the rating-date
            // key, so the rating dialog's day interval starts counting from installation.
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
            // Pre-increment, so the stored count includes this launch.
            _resHelper.putToSp(R.string.key_sp_open_count, ++openCount);
            _resHelper.commitSp();

        }

        // An empty string means no file was saved for that side.
        String filePathJ = _resHelper.getStringFromSp(R.string.key_sp_path_j,
                "");
        String filePathE = _resHelper.getStringFromSp(R.string.key_sp_path_e,
                "");

        // Saved indexes, used unless a new file from the intent or an image-list start index
        // replaces them.
        _indexJ = _resHelper.getIntFromSp(R.string.key_sp_index_j, 0);
        _indexE = _resHelper.getIntFromSp(R.string.key_sp_index_e, 0);

        // Only EJ mode restores a saved language, defaulting to English; other modes always show
        // the Japanese side.
        if (_resHelper.isEJMode()) {
            _currentLanguage = _resHelper.getIntFromSp(
                    R.string.key_sp_language, LANGUAGE_ENGLISH);
        } else {
            _currentLanguage = LANGUAGE_JAPANESE;
        }

        // visibility stays -1 when the activity starts normally, and becomes INVISIBLE when a file
        // arrives by intent. In both of those cases the top screen decision below can skip the top
        // screen only for the INVISIBLE case.
        Uri uriFromIntent = null;
        int visibility = -1;
        {
            Intent intent = getIntent();
            // Any exception in this block leaves uriFromIntent null and _startFromIntent
            // false, while visibility keeps whatever it held before the throw. Causes include
            // no extras, no EXTRA_STREAM, or a null uri reaching the log call.
            try {
                // A view intent carries the file as its data URI.
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    uriFromIntent = intent.getData();
                    visibility = View.INVISIBLE;
                } else {
                    // A restart marked as caused by rotation carries the top screen's earlier
                    // visibility instead of a file.
                    if (intent.getBooleanExtra(
                            getString(R.string.key_intent_start_by_rotation),
                            false)) {
                        visibility = intent.getIntExtra(
                                getString(R.string.key_intent_top_screen),
                                -1);
                        MyLog.d(this, "started by rotation topScreenVisibility = " + visibility);
                    } else {
                        // Otherwise the file is taken from the EXTRA_STREAM extra.
                        uriFromIntent = Uri.parse(getIntent().getExtras()
                                .get(Intent.EXTRA_STREAM)
                                .toString());
                        visibility = View.INVISIBLE;
                    }
                }
                MyLog.d(this, uriFromIntent.getEncodedPath());
                // Only reached when a URI was found and logged.
                _startFromIntent = true;
            } catch (Exception e) {
                uriFromIntent = null;
            }
        }

        // Before switching to the file from the intent, the book that was open is bookmarked with
        // both paths, both indexes and the current language, so its position is kept. Only the J
        // path is replaced; filePathE keeps its saved value, and the Japanese side is shown.
        if (uriFromIntent != null) {
            if (!filePathJ.equals("")) {
                // The language letter stored with the bookmark, matching the "J" and "E" format
                // used elsewhere.
                final String langCur = (_currentLanguage == LANGUAGE_JAPANESE ? "J" : "E");
                MyLog.d(this, "pathJ = " + filePathJ + " Language = "
                        + langCur);
                if (_bookMarkManager.addBookMark(filePathJ, filePathE,
                        _indexJ, _indexE, langCur)) {
                    showToast(R.string.toast_create_bookmark_for_prev_done, Toast.LENGTH_SHORT);
                }
            }
            // The intent's file becomes the Japanese path, and the Japanese side becomes the shown
            // one.
            filePathJ = getFilePathFromUri(this, uriFromIntent);
            _currentLanguage = LANGUAGE_JAPANESE;
        }

        // Reads the acceleration preferences and starts or stops RotationManager before any view
        // exists.
        updateAccelerationSettings();

        // The layout inflated here supplies the slider frames, the marker controller and the top
        // screen button ids looked up below.
        setContentView(R.layout.main_view);

        _mainLayout = (RelativeLayout) this.findViewById(R.id.main_layout);
        // Image表示
        {
            // The view is built in code, and this activity is set as its touch listener before it
            // is added.
            _displayImageView = new DisplayImageView(this);
            _displayImageView
                    .setOnTouchListener(MainViewerActivity.this);
            FrameLayout displayImageLayout = (FrameLayout) this
                    .findViewById(R.id.layout_for_display_image_view);
            displayImageLayout.addView(_displayImageView);
            if (_resHelper.isMemoryMode()) {
                // MarkerManager is a shared instance; it loads its saved state, draws onto this
                // image view and starts with the line limit from resources, which ResponseHandler
                // raises to 100 after key authentication.
                _markerMgr = MarkerManager.getInstance();
                _markerMgr.loadFromSP(this);
                _markerMgr.setDisplayImageView(_displayImageView);
                _markerMgr.setLimitOfLine(getResources().getInteger(
                        R.integer.marker_limit));
            }
        }

        // ページ移動スライダー(右)
        {
            // setSliderRLVisibility acts only on a view that is already VISIBLE, so this gives the
            // right slider its idle alpha.
            _sliderRView = (FrameLayout) this.findViewById(R.id.right_slider);
            _sliderRView.setOnTouchListener(this);
            setSliderRLVisibility(_sliderRView, false);
        }

        // ページ移動スライダー(左)
        {
            // Same setup for the left slider.
            _sliderLView = (FrameLayout) this.findViewById(R.id.left_slider);
            _sliderLView.setOnTouchListener(this);
            setSliderRLVisibility(_sliderLView, false);
        }

        // ページ移動スライダー(下)
        {
            // setSliderBVisibility(false) gives the bottom slider its idle alpha while it is
            // visible.
            _sliderBView = (FrameLayout) this.findViewById(R.id.bottom_slider);
            _sliderBView.setOnTouchListener(this);
            setSliderBVisibility(false);
        }

        // Setup Marker
        {
            // The controller reads its marker settings now; onActivityResult reads them again
            // after the marker setting screen.
            _markerControllerView = (MarkerControllerView) this.findViewById(R.id.markerControllerView);
            _markerControllerView.init(this);
            _markerControllerView.setOnMarkerControllerListener(this);
            _markerControllerView.getMarkerSettings();

            // Editor and scoring panels start disabled; taps on marker lines enable them later.
            _markerEditorView = new MarkerEditorView(this);
            _mainLayout.addView(_markerEditorView);
            _markerEditorView.setClickListeners();
            _markerEditorView.setEnable(false);

            _markerScoringView = new MarkerScoringView(this);
            _mainLayout.addView(_markerScoringView);
            _markerScoringView.setClickListeners();
            _markerScoringView.setEnable(false);

            // Outside memory mode all three marker views are GONE, but they are still created, so
            // the touch handlers can check them for null and find them present.
            if (!_resHelper.isMemoryMode()) {
                _markerControllerView.setVisibility(View.GONE);
                _markerEditorView.setVisibility(View.GONE);
                _markerScoringView.setVisibility(View.GONE);
            }
        }

        if (_resHelper.isMemoryMode()) {
            // The navigator is inflated only in memory mode; elsewhere _navigatorView stays null,
            // and isNavigator and hideNavigator check for that.
            _navigatorView = getLayoutInflater().inflate(R.layout.navigator, null);
            FrameLayout navigatorLayout = (FrameLayout) this
                    .findViewById(R.id.layout_for_navigator_view);
            navigatorLayout.addView(_navigatorView);
            Button btnClose = (Button) _navigatorView.findViewById(R.id.close_button);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideNavigator();
                }
            });
            // Starts hidden; fileOpenDialogResult shows it after a file is opened when the saved
            // setting allows.
            _navigatorView.setVisibility(View.INVISIBLE);
        }

        // 加速アイコン
        _imageAccelerationIcon = (ImageView) this
                .findViewById(R.id.img_acceleration);
        // Starts hidden; showAccelerationNg shows it from rotation events.
        _imageAccelerationIcon.setImageResource(R.drawable.ic_acceleration_ng);
        _imageAccelerationIcon.setVisibility(View.INVISIBLE);

        // Unlink
        _unlinkIcon = new ImageView(this);
        _unlinkIcon.setImageResource(R.drawable.ic_unlink);

        // A full-screen RelativeLayout in which the buttons and bubbles are placed by margins from
        // the top-left corner.
        RelativeLayout pageBtnLayout = new RelativeLayout(this);
        pageBtnLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        _mainLayout.addView(pageBtnLayout);
        pageBtnLayout.addView(_unlinkIcon);

        // Next
        {
            // The button positions itself whenever its size changes, because its default position
            // depends on its own width.
            _pageNextBtn = new ImageView(this) {
                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    MyLog.d(this, " w = " + w + " h = " + h + " oldw = "
                            + oldw + " oldh = " + oldh);
                    // Saved positions are fractions of the display size. For example x_rel 0.9 on
                    // a 1080 px wide display gives x 972.
                    int x = (int) (_resHelper.getFloatFromSp(
                            R.string.key_sp_page_next_btn_x_rel, 0) * _dispWidth);
                    int y = (int) (_resHelper.getFloatFromSp(
                            R.string.key_sp_page_next_btn_y_rel, 0) * _dispHeight);
                    // When no relative position is saved, the older absolute keys are read. Their
                    // default is the right edge minus half the button and the right slider width,
                    // at mid height: 1080 - 50 - 60 = 970 for a 100 px button and a 60 px slider.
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
                    // Placed once this layout is done: a layout request made during it is dropped.
                    final int posX = x, posY = y;
                    post(new Runnable() {
                        public void run() {
                            setPageBtnPos(_pageNextBtn, posX, posY);
                        }
                    });
                }
            };
            pageBtnLayout.addView(_pageNextBtn);
            // The initial image is set before the UP state is applied, which also applies the
            // configured alpha.
            _pageNextBtn.setImageResource(R.drawable.page_next_up);
            _pageNextBtn.setOnTouchListener(this);
            setPageBtnState(_pageNextBtn, BTN_STATE.UP);
        }

        // Prev
        {
            // Mirror of the next button; its default sits at the left edge, half a button plus the
            // left slider width in from it.
            _pagePrevBtn = new ImageView(this) {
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
                    MyLog.d(this, "Prev :  x = " + x + " y = "
                            + y + " _dispWidth = " + _dispWidth
                            + " _dispHeight = " + _dispHeight);
                    // Placed once this layout is done: a layout request made during it is dropped.
                    final int posX = x, posY = y;
                    post(new Runnable() {
                        public void run() {
                            setPageBtnPos(_pagePrevBtn, posX, posY);
                        }
                    });
                }
            };
            pageBtnLayout.addView(_pagePrevBtn);
            _pagePrevBtn.setImageResource(R.drawable.page_prev_up);
            _pagePrevBtn.setOnTouchListener(this);
            setPageBtnState(_pagePrevBtn, BTN_STATE.UP);
        }

        // When the bubble's size changes, this recomputes the next button's position and places
        // the button again, which also places this bubble now that its height is known.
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
        // setAlpha(int) on the 0 to 255 scale, so the bubbles are partly transparent.
        _fukidashiNextView.setAlpha(170);

        // Prev bubble: same repositioning as the next bubble, for the prev button.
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

        // Memory mode uses its own top screen layout, which includes the camera button looked up
        // below.
        if (_resHelper.isMemoryMode()) {
            _topScreenView = getLayoutInflater().inflate(R.layout.top_screen_dm, null);
        } else {
            _topScreenView = getLayoutInflater().inflate(R.layout.top_screen, null);
        }
        // Added after the page button layout, so it is drawn above the buttons and covers them
        // while shown.
        _topScreenView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        _mainLayout.addView(_topScreenView);

        {
            // The top screen buttons share this activity's onClick, which dispatches by view id.
            ImageButton btnOpen = (ImageButton) this
                    .findViewById(R.id.top_btn_open);
            btnOpen.setOnClickListener(this);
            ImageButton btnPrev = (ImageButton) this
                    .findViewById(R.id.top_btn_prev);
            btnPrev.setOnClickListener(this);
            ImageButton btnTutorial = (ImageButton) this
                    .findViewById(R.id.top_btn_tutorial);
            btnTutorial.setOnClickListener(this);
            // The camera button is looked up only in memory mode, because only that mode's top
            // screen layout has it.
            if (_resHelper.isMemoryMode()) {
                ImageButton btnCamera = (ImageButton) this
                        .findViewById(R.id.top_btn_camera);
                btnCamera.setOnClickListener(this);
            }
        }

        {
            // Added after the top screen, so a running tutorial is drawn above it.
            _tutorialLayout = getLayoutInflater().inflate(R.layout.tutorial,
                    null);
            _mainLayout.addView(_tutorialLayout);
            _tutorialView = (WebView) _tutorialLayout
                    .findViewById(R.id.tuWevView);

            // Hides the layout, clears both flags and resumes rotation callbacks.
            endTutorial();

            // The progress bar is shown while a tutorial or download page loads.
            _prgBar = (ProgressBar) _tutorialLayout
                    .findViewById(R.id.tuProgressBar);
            _prgBar.setVisibility(View.INVISIBLE);

            // These callbacks update this instance's _prgBar, looked up just above.
            _tutorialView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Each link navigated inside the tutorial is passed to an external ACTION_VIEW
                    // handler, and true keeps the tutorial page from loading it too.
                    view.stopLoading();

                    // The link opens in whatever activity handles ACTION_VIEW for it.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    MainViewerActivity.this.startActivity(i);

                    return true;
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

        if (_resHelper.isEJMode()) {
            // The browser view exists only in EJ mode and takes a quarter of the display height;
            // startBrowse and stopBrowse check it for null.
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
            // At this point convertSettingValue, setInitialSettingValues and getSettingValues have
            // run. getSettingValues has just stored the spread mode's starting region under this
            // key, so the value read back is that region.
            int val = _resHelper.getIntFromSp(
                    R.string.key_sp_display_region,
                    displayRegion2Int(_currentDisplayRegion));
            // Unknown stored numbers map to ALL.
            _currentDisplayRegion = int2DisplayRegion(val);
        }

        // Registers the broadcast receiver for watch commands; onDestroy unregisters it.
        settingsForSmartWatch();

        // Selects managers and loads both paths; for image lists this replaces the saved index
        // with the manager's start index.
        setFilePath(filePathJ, filePathE);

        // For a file from the intent, the shown side starts at its manager's start index.
        if (uriFromIntent != null) {
            if (_currentLanguage == LANGUAGE_JAPANESE) {
                _indexJ = _fileManagerJ.getStartIndex();
            } else {
                _indexE = _fileManagerE.getStartIndex();
            }
        }

        // The top screen is shown when its "show next time" box was left checked and no file came
        // by intent. Otherwise the saved page is shown, with the top screen as fallback if that
        // page cannot be displayed.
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
    
    @Override
    protected void onResume()
    {
        // Rotation callbacks run between onResume and onPause only when acceleration control is
        // enabled.
        super.onResume();
        MyLog.i(this, "--onResume--");

        // アダブレ開始
        if (_setupAccelerationEnable) {
            _rotationManager.start();
        }
        
        // キーサービスが実行されておらず、未認証の場合
        boolean b = checkKeyService();
        // With neither a bound service nor a key, this only clears the first-launch flag.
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

        // Losing focus pauses the rotation callbacks, unless the tutorial, download page or top
        // screen is showing; those have already paused them.
        if (!isTutorial() && !isDownload() && (!isTopScreen()))
        {
            _rotationManager.pause(!hasFocus);
        }
        
        // The marker controller's enabled state is restored from its saved setting on every focus
        // change.
        if (_resHelper.isMemoryMode()) {
            boolean isVisible = _resHelper.getBooleanFromSp(R.string.key_sp_marker_controller_disp, true);
            showMarkerController(isVisible);
        }
    }
    
    @Override
    public void onPause() {
        // Stopping the rotation manager and deleting the managers' extracted output both happen
        // whenever the activity leaves the foreground.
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
        // Extracted output is deleted again, the watch controller is stopped if installed, and the
        // key service and broadcast receiver are released when they were set up.
        super.onDestroy();
        MyLog.i(this, "--onDestroy--");
        if (_fileManagerJ != null) _fileManagerJ.deleteOutDir();
        if (_fileManagerE != null) _fileManagerE.deleteOutDir();
        
        // スマート・エクステンションのパッケージが存在すればSTOPする
        if (CommonUtil.isPackageExist(this, SMART_VIEWER_CONTROLLER_PACKAGE)) {
            MyLog.i(new Throwable(), "Exists:jp.fenritor.ussy.extension.svcontroller");
            _smartExtensionHelper.stopSmartExtension(SMART_VIEWER_CONTROLLER_PACKAGE);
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
     * Paths ending in ".zip" or ".ZIP" go to the zip manager and ".rar" or ".RAR" to the rar
     * manager; any other path, an empty one or one with mixed-case extensions included, goes to
     * the image manager. The English side is loaded only in EJ mode.
     */
    public void setFilePath(String filePathJ,String filePathE) {
        MyLog.d(this, "Path J = " + filePathJ);
        MyLog.d(this, "Path E = " + filePathE);

        // ファイルのタイプにより適切なインスタンスを割り当て
        // _fileManagerJ 日本語側ファイルマネージャ
        if ((filePathJ.endsWith(".zip")) || (filePathJ.endsWith(".ZIP"))) {
            MyLog.d(new Throwable()," Zip File");
            _fileManagerJ = _zManagerJ;
        } else if ((filePathJ.endsWith(".rar")) || (filePathJ.endsWith(".RAR"))) {
            MyLog.d(new Throwable()," RAR File");
            _fileManagerJ = _rManagerJ;
        } else {
            MyLog.d(new Throwable()," Image File");
            _fileManagerJ = _iManagerJ;
        }
        // _fileManagerE 英語側ファイルマネージャ
        if ((filePathE.endsWith(".zip")) || (filePathE.endsWith(".ZIP"))) {
            _fileManagerE = _zManagerE;
        } else if ((filePathE.endsWith(".rar")) || (filePathE.endsWith(".RAR"))) {
            _fileManagerE = _rManagerE;
        } else {
            _fileManagerE = _iManagerE;
        }
        
        // Every path change re-links the two sides and hides the unlink icon.
        _linkEJindexFlag = true;
        _unlinkIcon.setVisibility(View.INVISIBLE);
        
        // ファイルのセット
        MyLog.v(this, " delete");
        // Extracted output from the previous file is removed before the manager takes the new
        // path.
        _fileManagerJ.deleteOutDir();
        if (_resHelper.isEJMode()) {
            _fileManagerE.deleteOutDir();
        }
        MyLog.v(this, " setFile");
        _fileManagerJ.setFile(this, filePathJ);
        if (_resHelper.isEJMode()) {
            _fileManagerE.setFile(this, filePathE);
        }
        
        // いずれか1つ以上のパスは正しいか？
        if ((!_fileManagerJ.isValid()) && (!_fileManagerE.isValid())) 
        {
            // If neither side is valid, the method returns without changing the language or
            // indexes.
            MyLog.w(new Throwable()," File path is invalid");
            return;
        } else {
            
            // どちらかのみ正しい場合はそれをセットする
            if (_resHelper.isEJMode()) {
                // In EJ mode the shown language moves to whichever side opened, and it is saved
                // for the next launch's bookmark of this file.
                if (!_fileManagerJ.isValid()) {
                    _currentLanguage = LANGUAGE_ENGLISH;
                } else if (!_fileManagerE.isValid()) {
                    _currentLanguage = LANGUAGE_JAPANESE;
                }
                // 表示言語も保存（次回起動時、前のファイルのブックマークに使う）
                _resHelper.putToSp(R.string.key_sp_language, _currentLanguage);
            }
    
            // 画像ファイルの場合は開始インデックスを取得
            if (_fileManagerJ == _iManagerJ) {
                // For image lists the index comes from the manager's start index, replacing any
                // index set before this call.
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
        // Works only on a VISIBLE slider. true raises it to full alpha while touched; false drops
        // it to SLIDER_ALPHA or to 0, depending on its display setting.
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
                if (((v == _sliderLView) && (_setupSliderLVisible) )
                        || ((v == _sliderRView) && (_setupSliderRVisible))) {
                    imgPageSliderRL.setAlpha(SLIDER_ALPHA);
                    imgPageSliderRLIcon.setAlpha(SLIDER_ALPHA);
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
        // Moves the slider icon so its centre follows y. For y 400 and an 80 px icon, the top
        // margin is 360 and the bottom margin is -360.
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
                lp.bottomMargin = -1 * (y - (h / 2));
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
        // Puts the icon back at the slider's centre after a drag.
        if (null != v) {
            if (v.getVisibility() != View.GONE) {
                ImageView imgPageSliderRLIcon = null;
                if (v == _sliderLView) {
                    imgPageSliderRLIcon = (ImageView)v.findViewById(R.id.img_zoom_slider_l_icon);
                } else {
                    imgPageSliderRLIcon = (ImageView)v.findViewById(R.id.img_zoom_slider_r_icon);
                }
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imgPageSliderRLIcon.getLayoutParams();
                lp.gravity = Gravity.CENTER;
                lp.topMargin = 0;
                lp.bottomMargin = 0;
                imgPageSliderRLIcon.setLayoutParams(lp);
                imgPageSliderRLIcon.requestLayout();
            }
        }
    }
    
    /**
     * Only alpha changes, so a button at alpha 0 is still VISIBLE and still receives touches.
     */
    private void setPageBtnVisibility(ImageView iv, String status) {
        if (null != iv) {
            if (status.equals(getString(R.string.val_visible))) {
                iv.setAlpha(255);
            } else if (status.equals(getString(R.string.val_visible_slightly))) {
                iv.setAlpha(100);
            } else {
                iv.setAlpha(0);
            }
        }
    }
    
    /**
     * Centres the view on (x, y) by margins. For x 970 and a 100 px button the left margin is 920.
     * The right and bottom margins are the negated width and height.
     */
    private void setPageBtnPos(ImageView iv, int x, int y) {
        if (null != iv) {
            MyLog.d(this, "x = " + x + " y = " + y);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The negative right and bottom margins equal the view's size.
            lp.setMargins(x - (iv.getWidth() / 2), y - (iv.getHeight() / 2), -1 * iv.getWidth(), -1 * iv.getHeight());
            iv.setLayoutParams(lp);
            
            if (iv == _pageNextBtn) {
                if (_fukidashiNextView != null) {
                    int w = _fukidashiNextView.getWidth();
                    int h = _fukidashiNextView.getHeight();
                    if (w < FUKIDASHI_WIDTH) {
                        MyLog.d(this, "change _fukidashiNextView w=" + w + " -> 200");
                        w = FUKIDASHI_WIDTH;
                    }
                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The bubble is centred on x and sits just above the button, overlapping it by
                    // 20 px. With y 960, a 150 px bubble and a 100 px button, the top margin is
                    // 960 - 150 - 50 + 20 = 780.
                    lp.setMargins(x - (w / 2), y - h - (iv.getHeight() / 2) + 20, -1 * w, -1 * h);
                    _fukidashiNextView.setLayoutParams(lp);
                }
            } else {
                if (_fukidashiPrevView != null) {
                    int w = _fukidashiPrevView.getWidth();
                    int h = _fukidashiPrevView.getHeight();
                    if (w < FUKIDASHI_WIDTH) {
                        MyLog.d(this, "change _fukidashiPrevView w=" + w + " -> 200");
                        w = FUKIDASHI_WIDTH;
                    }
                    lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(x - (w / 2), y - h - (iv.getHeight() / 2) + 20, -1 * w, -1 * h);
                    _fukidashiPrevView.setLayoutParams(lp);
                }
            }
        }
    }
    
    /**
     * Enables or disables the controller only in memory mode.
     */
    private void showMarkerController(boolean bVisible) {
        if (_resHelper.isMemoryMode()) {
            if (bVisible) {
                _markerControllerView.setEnable(true);
            } else {
                _markerControllerView.setEnable(false);
            }
        }
    }
    
    /**
     * Stored as fractions of the display size. For example 972 / 1080 = 0.9, so the button keeps
     * its relative place on displays of other sizes.
     */
    private void savePageBtnPos(ImageView iv, int x, int y) {
        if (iv != null) {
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
     * Each state sets the button image, its alpha and its bubble. DOWN and SPECIAL use full alpha
     * whatever the display setting, so a hidden button shows while pressed.
     */
    private void setPageBtnState(ImageView iv, BTN_STATE state) {
        if (null != iv) {
            boolean bNextBtn = (iv == _pageNextBtn);
            if (bNextBtn) {
                switch (state) {
                case UP:
                    iv.setImageResource(R.drawable.page_next_up);
                    setPageBtnVisibility(iv, _setupPageBtnVisible);
                    if (_fukidashiNextView != null) _fukidashiNextView.setVisibility(View.INVISIBLE);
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
                    if (_fukidashiNextView != null) {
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
                    if (_fukidashiPrevView != null) _fukidashiPrevView.setVisibility(View.INVISIBLE);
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
    
    /**
     * Works only while the bottom slider is VISIBLE, with the same alpha rules as
     * setSliderRLVisibility.
     */
    private void setSliderBVisibility(boolean bVisible) {
        if (_sliderBView != null) {
            if (_sliderBView.getVisibility() == View.VISIBLE) {
                ImageView imgPageSliderB = (ImageView)_sliderBView.findViewById(R.id.img_page_slider);
                ImageView imgPageSliderBIcon = (ImageView)_sliderBView.findViewById(R.id.img_page_slider_icon);
                if (bVisible) {
                    imgPageSliderB.setAlpha(255);
                    imgPageSliderBIcon.setAlpha(255);
                } else {
                    if (_setupSliderBVisible) {
                        imgPageSliderB.setAlpha(SLIDER_ALPHA);
                        imgPageSliderBIcon.setAlpha(SLIDER_ALPHA);
                    } else {
                        imgPageSliderB.setAlpha(0);
                        imgPageSliderBIcon.setAlpha(0);
                    }
                }
            }
        }
    }
    
    /**
     * Moves the icon so its centre follows x, with the same margin scheme as the side sliders.
     */
    private void setSliderBPos(View v, int x) {
        if (v != null) {
            if (v.getVisibility() == View.VISIBLE) {
                ImageView imgPageSliderBIcon = (ImageView)v.findViewById(R.id.img_page_slider_icon);
                int w = imgPageSliderBIcon.getWidth();
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imgPageSliderBIcon.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                lp.leftMargin = x - (w / 2);
                lp.rightMargin = -1 * (x - (w / 2));
                imgPageSliderBIcon.setLayoutParams(lp);
                imgPageSliderBIcon.requestLayout();
            }
        }
    }
    
    /**
     * Centres the bottom slider icon again.
     */
    private void resetSliderBPos(View v) {
        if (v != null) {
            if (v.getVisibility() != View.GONE) {
                ImageView imgPageSliderBIcon = (ImageView)v.findViewById(R.id.img_page_slider_icon);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)imgPageSliderBIcon.getLayoutParams();
                lp.gravity = Gravity.CENTER;
                lp.leftMargin = 0;
                lp.rightMargin = 0;
                imgPageSliderBIcon.setLayoutParams(lp);
                imgPageSliderBIcon.requestLayout();
            }
        }
    }
    
    /**
     * During an image drag, configured sliders are shown at alpha 150, and page buttons whose
     * setting is invisible are shown fully. On release the idle alphas return and those buttons go
     * back to 0.
     */
    private void setAllSliderVisibility(boolean bVisible) {
        if ((_sliderBView == null) || (_sliderLView == null) || (_sliderRView == null) || (_pageNextBtn == null) || (_pagePrevBtn == null)) return;
        
        if (bVisible) {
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
            
            setSliderBVisibility(false);
            setSliderRLVisibility(_sliderLView, false);
            setSliderRLVisibility(_sliderRView, false);
            if (_setupPageBtnVisible.equals(getString(R.string.val_invisible))) {
                _pageNextBtn.setAlpha(0);
                _pagePrevBtn.setAlpha(0);
            }
        }

    }
    
    /**
     * Shows the page given by the current language and index; returns false when startDisplayImage
     * fails.
     */
    private boolean displayFirstImage() {
        
        MyLog.v(this, " displayFirstImage() start");
        
        if (_resHelper.isMemoryMode()) {
            // マーカーデータを読み込む
            String path = getCurrentFileManager().getFilePathAt(getCurrentIndex());
            _markerMgr.loadLines(this, path);
        }
        
        int index = getCurrentIndex();
        // PREVIOUS is replaced by FIT_AUTO here, as in openFile and onClickBookMarkList.
        DisplayImageView.ScalePolicy sPolicy = (_adjustMode != DisplayImageView.ScalePolicy.PREVIOUS) ? _adjustMode : DisplayImageView.ScalePolicy.FIT_AUTO;
        if (!startDisplayImage(_currentLanguage, index, sPolicy, _initialPosition)) {
            MyLog.e(this, "Can't open file");
            return false;
        }
        
        // インテントから起動した場合は開いたファイルとインデックスを保存
        if (_startFromIntent) {
            // A file opened from an intent is stored as the saved file, so the next normal launch
            // reopens it.
            _resHelper.putToSp(R.string.key_sp_path_j, _fileManagerJ.getFilePath());
            _resHelper.putToSp(R.string.key_sp_path_e, _fileManagerE.getFilePath());
            _resHelper.putToSp(R.string.key_sp_index_j, _indexJ);
            _resHelper.putToSp(R.string.key_sp_index_e, _indexE);
            _resHelper.commitSp();
        }

        return true;
    }
    
    /**
     * A 50 ms pulse, only when the vibration setting is on.
     */
    private void doVibrate() {
        if (_setupVibration) {
            _vibrator.vibrate(50L);// 50ミリ秒振動
        }
    }

	private void displayNextImage(ANIMATION_KIND anim)
	{
		if (_resHelper.isMemoryMode()) {
			// Page turns are blocked while lines are being marked. The current page's lines are
			// saved before the index changes, because loading the next page replaces them.
			if (_markerControllerView.isMarkingMode()) return;
			_markerMgr.saveLines(this, getCurrentFileManager().getFilePathAt(getCurrentIndex()), false);
		}
		// 多段見開き 左綴じ、その他のとき
		int indexJ = _indexJ;
		int indexE = _indexE;
		boolean isNextIndex = false;
		DisplayRegion preDisplayRegion = _currentDisplayRegion;
		// Left to right, each image is shown in two steps: LEFT goes to RIGHT on the same index,
		// and RIGHT goes to LEFT on the next index.
		if (_setupSpreadMode == SpreadMode.LEFT_TO_RIGHT) {
			if (_currentDisplayRegion == DisplayRegion.RIGHT) {
				_currentDisplayRegion = DisplayRegion.LEFT;
				isNextIndex = true;
			} else {
				_currentDisplayRegion = DisplayRegion.RIGHT;
			}
		} else if (_setupSpreadMode == SpreadMode.RIGHT_TO_LEFT) {
			// Right to left mirrors this: RIGHT goes to LEFT on the same index, and LEFT goes to
			// RIGHT on the next index.
			if (_currentDisplayRegion == DisplayRegion.LEFT) {
				_currentDisplayRegion = DisplayRegion.RIGHT;
				isNextIndex = true;
			} else {
				_currentDisplayRegion = DisplayRegion.LEFT;
			}
		} else {
			// With spreads off, every step is a new index shown whole.
			_currentDisplayRegion = DisplayRegion.ALL;
			isNextIndex = true;
		}
		if (isNextIndex) {
			// Linked sides both advance; unlinked, only the shown side moves.
			if (_linkEJindexFlag) {
				indexJ++;
				indexE++;
			} else {
				if (_currentLanguage == LANGUAGE_JAPANESE) {
					indexJ++;
				} else {
					indexE++;
				}
			}
		}
		// The new index of the shown side is checked against that side's file count.
		int index = getCurrentIndex(indexJ, indexE);
		int index_max = getMaxIndex();
		// An index equal to the count is past the last file, so the else branch restores the
		// region and offers to open another file.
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
			// Each side keeps its new index only while it is inside its own list. With 10 Japanese
			// files and 8 English ones, turning from Japanese 7 to 8 leaves English at 7.
			if (indexJ < _fileManagerJ.getFileNum()) {
				_indexJ = indexJ;
			}
			if (indexE < _fileManagerE.getFileNum()) {
				_indexE = indexE;
			}
			_resHelper.putToSp(R.string.key_sp_index_j, _indexJ);
			_resHelper.putToSp(R.string.key_sp_index_e, _indexE);
			// The region is saved with the indexes, so a half page is restored on the next launch.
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
		// A jump always starts on the first half of a spread. While the sides are linked, the
		// other side moves by the same difference, and both are clamped into their lists.
		if (_resHelper.isMemoryMode()) {
			_markerMgr.saveLines(this, getCurrentFileManager().getFilePathAt(getCurrentIndex()), false);
		}
		endTutorial();
		hideTopScreen();
		if (_setupSpreadMode == SpreadMode.LEFT_TO_RIGHT) {
			_currentDisplayRegion = DisplayRegion.LEFT;
		} else if (_setupSpreadMode == SpreadMode.RIGHT_TO_LEFT) {
			_currentDisplayRegion = DisplayRegion.RIGHT;
		} else {
			_currentDisplayRegion = DisplayRegion.ALL;
		}
		int indexJ;
		int indexE;
		// With the current page 5 and a target of 10, the difference is 5, so a linked English
		// index of 7 becomes 12 before clamping.
		int indexMargine = targetIndex - getCurrentIndex();
		if (_currentLanguage == LANGUAGE_JAPANESE) {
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
		// Each index is clamped to 0 through count - 1.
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
		// Displays the clamped index of the shown side and stores both indexes.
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
		// Same guard and marker saving as displayNextImage.
		if (_resHelper.isMemoryMode()) {
			if (_markerControllerView.isMarkingMode()) return;
			_markerMgr.saveLines(this, getCurrentFileManager().getFilePathAt(getCurrentIndex()), false);
		}
		int indexJ = _indexJ;
		int indexE = _indexE;
		// 多段見開き 左綴じ、その他のとき
		DisplayRegion preDisplayRegion = _currentDisplayRegion;
		boolean isPrevIndex = false;
		// Left to right, LEFT goes back to RIGHT of the previous index, and RIGHT goes to LEFT of
		// the same index.
		if (_setupSpreadMode == SpreadMode.LEFT_TO_RIGHT) {
			if (_currentDisplayRegion == DisplayRegion.LEFT) {
				_currentDisplayRegion = DisplayRegion.RIGHT;
				isPrevIndex = true;
			} else {
				_currentDisplayRegion = DisplayRegion.LEFT;
			}
		} else if (_setupSpreadMode == SpreadMode.RIGHT_TO_LEFT) {
			// Right to left mirrors this: RIGHT goes back to LEFT of the previous index, and LEFT
			// goes to RIGHT of the same index.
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
				if (_currentLanguage == LANGUAGE_JAPANESE) {
					indexJ--;
				} else {
					indexE--;
				}
			}
		}
		// Only the shown side's index decides whether there is a previous page.
		int index = getCurrentIndex(indexJ, indexE);
		if (index >= 0) {
			if (startDisplayImage(_currentLanguage, index, _adjustMode, _initialPosition)) {
				if (_setupAnimationEnable) {
					switch (anim) {
						case ALPHA:
							_displayImageView.startAlphaAnimation();
							break;
						case SLIDE:
							// The animation is mirrored from displayNextImage: going back with the
							// left direction slides right.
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
			// As in displayNextImage, each index is stored only while it is a file of its own
			// list, so a linked list already at its first file stays there.
			if (indexJ >= 0) {
				_indexJ = indexJ;
			}
			if (indexE >= 0) {
				_indexE = indexE;
			}
			_resHelper.putToSp(R.string.key_sp_index_j, _indexJ);
			_resHelper.putToSp(R.string.key_sp_index_e, _indexE);
			_resHelper.putToSp(R.string.key_sp_display_region, displayRegion2Int(_currentDisplayRegion));
			_resHelper.commitSp();
		} else {
			// 最初のファイルより前を指定しようとした場合
			showToast(R.string.toast_no_previous_image, Toast.LENGTH_SHORT);
			// Before the first file, the region is put back and nothing is stored.
			_currentDisplayRegion = preDisplayRegion;
		}
	}
	/**
	 * Stored codes are ALL 0, RIGHT 1 and LEFT 2; int2DisplayRegion is the inverse.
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
		// Back is handled on ACTION_DOWN in order: stop browsing, end the tutorial or download,
		// hide the navigator, let the marker controller use it, and only then exit. An ACTION_UP
		// goes on to super.dispatchKeyEvent.
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (e.getAction() == KeyEvent.ACTION_DOWN) {
				// 自動送り中は停止して
				if (isBrowsing()) {
					stopBrowse();
					return false;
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
				// Rotation callbacks resume before exiting or showing the rating dialog.
				_rotationManager.pause(false);
				// A count of -1 means the user said they already rated, and it can never reach the
				// interval again.
				int ratingDialogCnt = _resHelper.getIntFromSp(
						R.string.key_sp_rating_dialog_cnt, 0);
				String ratingDialogShowDate = _resHelper.getStringFromSp(
						R.string.key_sp_rating_dialog_show_date, "");
				String today = CommonUtil.getCurrentTimeStr("yyyy/MM/dd");
				// If a date cannot be parsed, the difference stays 0 and the dialog is not shown.
				int diffOfDate = 0;
				try {
					diffOfDate = CommonUtil.differenceDays(today, ratingDialogShowDate);
				} catch (ParseException pe) {
					pe.printStackTrace();
				}
				MyLog.i(this, "rating count = " + ratingDialogCnt
						+ " rating diff date = " + diffOfDate
						+ "ratingDialogShowDate = " + ratingDialogShowDate);
				// Both limits must be met. For example 5 exits and 2 days shows it, while 5 exits
				// on the same day does not.
				if (diffOfDate >= RATING_DIALOG_DATE_INTERVAL && ratingDialogCnt >= RATING_DIALOG_INTERVAL) {
					// Showing the dialog resets the count and records today's date, so the next
					// showing needs another full interval.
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
							// Answering "already rated" sets -1 to stop future prompts, then
							// exits.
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
					// Each exit without the dialog counts one more, unless prompts are off.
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
					// Only ACTION_DOWN turns the page, because each key press also delivers an
					// ACTION_UP.
					doVibrate();
					displayNextImage(ANIMATION_KIND.SLIDE);
				}
				// Returning true on both actions keeps the key from reaching the default handler.
				return true;
			} else if (_setupVolumeBtn.equals(getText(R.string.val_volume_button_zoom))) {
				// アクションが二回実行されてしまうので調整
				if (e.getAction() == KeyEvent.ACTION_DOWN) {
					// zoomUp returns false on a memory error. displayFirstImage then reloads the
					// current page at its starting scale.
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
				// Rotation callbacks are paused from touch-down until release or cancel, so a tilt
				// during a touch turns no page.
				_rotationManager.pause(true);
				// A touch anywhere other than the editor or scoring panel closes that panel.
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
		// Page buttons, sliders and the image each have their own handler; touches on other views
		// reach only the detectors' check below.
		if (v == _pageNextBtn || v == _pagePrevBtn) {
			onTouchPageButton(v, ev);
		} else if (v == _sliderRView || v == _sliderLView) {
			onTouchSliderRL(v, ev);
		} else if (v == _sliderBView) {
			onTouchSliderB(v, ev);
		} else if (v == _displayImageView) {
			onTouchDisplayImageView(v, ev);
		}
		// Gestures (flick, double tap, pinch) belong to the image only, not to the buttons and
		// sliders, which consume their own touches so that the rest of the gesture reaches them.
		// Because of the short-circuit, the scale detector only sees the event when the gesture
		// detector did not consume it.
		if (v == _displayImageView
				&& !_gestureDetector.onTouchEvent(ev) && !_scaleGestureDetector.onTouchEvent(ev)) {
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
			// btnX and btnY convert the touch to the parent layout's coordinates, which is where
			// setPageBtnPos places the button.
			final ImageView pageBtn = (ImageView) v;
			final float x = ev.getX();
			final float y = ev.getY();
			int btnX = (int) (pageBtn.getLeft() + x);
			int btnY = (int) (pageBtn.getTop() + y);
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					MyLog.v(this, "_pageNextBtn : ACTION_DOWN");
					// A press starts with move mode off and the long-press runnable scheduled.
					_longPressedFlag = false;
					setPageBtnState(pageBtn, BTN_STATE.DOWN);
					_currentPageBtn = pageBtn;
					_handler.postDelayed(setPageBtnSpecialRunnable, LONG_PRESS_TIME);
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Releasing after a long press leaves the button where it was dragged and
					// saves that position.
					if (_longPressedFlag) {
						setPageBtnPos(pageBtn, btnX, btnY);
						savePageBtnPos(pageBtn, btnX, btnY);
					} else {
						// A short press turns the page only if released inside the button's
						// bounds.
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
					// Both release and cancel arrive here, putting the button back to UP and
					// cancelling any pending long press.
					MyLog.v(this, "_pageNextBtn : ACTION_UP or ACTION_CANCEL");
					setPageBtnState(pageBtn, BTN_STATE.UP);
					_longPressedFlag = false;
					_handler.removeCallbacks(setPageBtnSpecialRunnable);
					break;
				}
				case MotionEvent.ACTION_MOVE: {
					MyLog.d(this, "pageBtn : ACTION_MOVE ( " + ev.getX() + "," + ev.getY() + ")");
					// In move mode the button follows the finger.
					if (_longPressedFlag) {
						setPageBtnPos(pageBtn, btnX, btnY);
					} else {
						// Sliding off the button cancels the long press and shows UP. A release
						// outside then fails the bounds check, so no page turns.
						if (x < 0 || pageBtn.getWidth() < x || y < 0 || pageBtn.getHeight() < y) {
							_handler.removeCallbacks(setPageBtnSpecialRunnable);
							setPageBtnState(pageBtn, BTN_STATE.UP);
						}
					}
					break;
				}
			}
		}
	}					// マーカ設定管理
	
	/**
	 * 左右スライダのタッチイベントリスナ
	 */
	private void onTouchSliderRL(View v, MotionEvent ev){
		if (isTopScreen()) {
			return;
		}
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			MyLog.v(this, "_sliderRLView : ACTION_DOWN ( " + ev.getX() + "," + ev.getY() + ")");
			
			// The touch point becomes the reference for the zoom or scroll steps that follow.
			_start_x = ev.getX();
			_start_y = ev.getY();
			
			setSliderRLPos(v, (int)_start_y);
			setSliderRLVisibility(v, true);
			_scrollingFlag = true;
			
			break;
			
		case MotionEvent.ACTION_MOVE:
			MyLog.v(this, "_sliderRLView : ACTION_MOVE ( " + ev.getX() + "," + ev.getY() + ")");
			// Moves after a memory error or after release are ignored until the next touch-down.
			if(!_scrollingFlag) break;
			float y = ev.getY();
			
			setSliderRLPos(v, (int)y);
			
			if((v == _sliderRView && _setupSliderR.equals(getString(R.string.val_slider_zoom))) ||
					(v == _sliderLView && _setupSliderL.equals(getString(R.string.val_slider_zoom)))){	// スライダ設定＝ズーム
				// An upward drag of more than 0.5 px zooms in. A 96 px drag on a 1920 px tall
				// display gives 96 / 1920 / 0.5 = 0.1.
				if(_start_y - y > 0.5f){	// ズーム方向＝上
					MyLog.v(this, "ZoomUp");
					
					float zoomRate = (_start_y - y) / (float)_dispHeight / 0.5f;
					// On a memory error, the drag stops and the page is reloaded at its starting
					// scale.
					if(!_displayImageView.zoomUp(zoomRate)){	// ズーム指定のメモリ不足
						_scrollingFlag = false;
						displayFirstImage();
						showToast(R.string.toast_error_memory, Toast.LENGTH_LONG);
					}
					_start_y = y;
				}else if((y - _start_y) > 0.5f){	// ズーム方向＝下
					MyLog.v(this, "ZoomDown");
					
					// A downward drag zooms out by the same rate formula.
					float zoomRate = (y - _start_y) / (float)_dispHeight / 0.5f;
					if(!_displayImageView.zoomDown(zoomRate)){	// ズーム指定のメモリ不足
						_scrollingFlag = false;
						displayFirstImage();
					}
					
				}
				_start_y = y;
			}else if((v == _sliderRView && _setupSliderR.equals(getString(R.string.val_slider_scroll))) ||
					(v == _sliderLView && _setupSliderL.equals(getString(R.string.val_slider_scroll)))){	// スライダ設定＝上下スクロール
				// Dragging the slider up by d moves the image by +d vertically, scaled by 3 in
				// move.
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
			
			// The touch point becomes the reference for flips and scrolling.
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
			
			// Moving above the slider's top edge ends the drag without flipping.
			if(y < 0){	// スライダから外れたら復帰
				resetSliderBPos(v);
				setSliderBVisibility(false);
				_start_x = x;
				_start_y = y;
				_scrollingFlag = false;
				break;
			}
			
			if(_setupSliderB.equals(getString(R.string.val_slider_flip))){		// スライダ設定＝フリップ
				// A 70 px drag flips one page and moves the reference to the finger, so with
				// continuous flipping a 210 px drag flips three times.
				if(_start_x - x > 70){	// 右→左へ
					_start_x = x;
					doVibrate();

					// A leftward drag goes back with the right scroll direction and forward with
					// the left one.
					if(_setupScrollDirection.equals(getString(R.string.val_direction_right))){	// スクロール方向＝右
						displayPreviousImage(ANIMATION_KIND.ROTATE);
					}else{	// スクロール方向＝左
						displayNextImage(ANIMATION_KIND.ROTATE);
					}
					
					if(!_setupContScroll){	// 連続フリックオフ
						resetSliderBPos(v);
						setSliderBVisibility(false);
						_scrollingFlag = false;
					}
				}else if((x - _start_x) > 70){	// 左→右へ
					_start_x = x;
					doVibrate();
					
					// A rightward drag goes forward with the right scroll direction and back with
					// the left one.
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
				// A horizontal scroll moves the image by the reference minus the finger position,
				// scaled by 3.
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
		// In memory mode, marking, copy and delete modes take every image touch; a pinch in
		// progress takes none.
		if(isTopScreen()){
			return;
		}
		
		if(_resHelper.isMemoryMode()){	// メモリ閲覧モード
			// Image-list files are addressed as marker index 0, and archive pages by their index.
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

			// Touch-down marks the drag as live and allows one more flick turn.
			_movingFlag = true;
			_moveFlippedFlag = false;

			if(_resHelper.isMemoryMode()){	// メモリ閲覧モード
				int currentIndex = 0;	// 作業対象ファイルインデックス。画像ファイルの場合は 常に"0"

				if(getCurrentFileManager().getFileType() == FileManagerBase.FileType.IMAGE){
					// A DOWN within 20.0 of a marker line breaks out before the start point,
					// restriction and sliders are set; ACTION_MOVE sets the start point and
					// restriction once the finger leaves the line.
					int lineNum = _markerMgr.getOverlappedLine(0, x, y, 20.0);	// 線分番号を取得
					// On a line, the handler stops before setting the reference, so the image
					// cannot move from this point until the finger leaves the line.
					if(lineNum != -1 ){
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

				// Each drag decides its axis lock afresh.
				_moveRestriction = MOVE_RESTRICTION.NONE;

				// _movingFlag is true here, so the sliders and hidden buttons show for the drag.
				setAllSliderVisibility(_movingFlag);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			MyLog.v(this, "_displayImageView : ACTION_UP or ACTION_CANCEL( " + ev.getX() + "," + ev.getY() + ")");
			// Release puts sliders and buttons back to their idle alpha.
			setAllSliderVisibility(false);
			break;

		case MotionEvent.ACTION_MOVE:
			MyLog.v(this, "_displayImageView : ACTION_MOVE ( " + ev.getX() + "," + ev.getY() + ")");

			// Move events are ignored after a flick turn cleared the flag.
			if(!_movingFlag) break;
			if(_moveRestriction==MOVE_RESTRICTION.INHIBIT) break;
			// While the editor panel is open, the image stays where it is.
			if(_markerEditorView != null && _markerEditorView.isEnable()) break;
			
			// While the finger stays on a line, the image does not move. Once it leaves, the drag
			// starts there, with no restriction yet.
			if(_resHelper.isMemoryMode() && _isOnLine){	// 線の上を移動中
				if(_resHelper.isMemoryMode()){	// メモリ閲覧モード
					int currentIndex = 0;	// 作業対象ファイルインデックス。画像ファイルの場合は 常に"0"

					if(getCurrentFileManager().getFileType() == FileManagerBase.FileType.IMAGE){
						int lineNum = _markerMgr.getOverlappedLine(0, x, y, 20.0);	// 線分番号を取得
						if(lineNum != -1 ){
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
				_moveRestriction = MOVE_RESTRICTION.NONE;
			}
			
			// On a 1080 px wide display, a move under 5.4 px is held until more accumulates, and
			// one over 108 px only resets the reference without moving the image.
			if(Math.abs(x-_start_x) + Math.abs(y-_start_y) < MOVE_JADGE_DISTANCE_MIN_R * _dispWidth / 100f){	// 指の移動量が少量なので何もしない
			}else if(Math.abs(x-_start_x) + Math.abs(y-_start_y) > MOVE_JADGE_DISTANCE_MAX_R * _dispWidth / 100f){	// 指の移動量が多量なので指の移動量制御をリセットする
				_start_x = x;
				_start_y = y;
				break;
			}else{
				if(_setupMoveRestriction){	// 上下左右移動量を制限により、絶対値の多い方で固定して動く
					if(_moveRestriction == MOVE_RESTRICTION.NONE){
						// The axis is chosen once 32.4 px (on a 1080 px display) has been moved.
						// 30 px right and 10 px down locks horizontal, and the reference resets
						// without moving.
						if(Math.abs(x-_start_x) + Math.abs(y-_start_y) < MOVE_JADGE_DISTANCE_MIN_FOR_MOVE_RESTRICTION_R * _dispWidth / 100f){	// 指の移動量がそこそこに多い場合のみ判断する
							break;
						}
						
						if(Math.abs(x - _start_x) > Math.abs(y - _start_y)){	// 水平移動優先
							_moveRestriction = MOVE_RESTRICTION.HORIZONTAL;
						}else{	// 垂直移動優先
							_moveRestriction = MOVE_RESTRICTION.VERTICAL;
						}
						
						_start_x = x;
						_start_y = y;
						break;
					}else{
						// A lock switches only when the other axis dominates by more than 3 times.
						// Locked horizontal, 5 px across and 20 px down switches to vertical,
						// since 15 < 20.
						if(_moveRestriction == MOVE_RESTRICTION.HORIZONTAL && Math.abs(x - _start_x)*3 < Math.abs(y - _start_y)){	// 水平移動で垂直移動量が多いとき
							_moveRestriction = MOVE_RESTRICTION.VERTICAL;
						}else if(_moveRestriction == MOVE_RESTRICTION.VERTICAL && Math.abs(x - _start_x)> Math.abs(y - _start_y)*3){	// 垂直移動で水平移動量が多いとき
							_moveRestriction = MOVE_RESTRICTION.HORIZONTAL;
						}
					}
				}

				// The image moves by the distance since the reference on the allowed axes, times
				// the sensitivity.
				if(_moveRestriction == MOVE_RESTRICTION.HORIZONTAL){	// 水平移動優先
					_displayImageView.move((int)(x-_start_x),0, _moveSensitivity);
				}else if(_moveRestriction == MOVE_RESTRICTION.VERTICAL){	// 垂直移動優先
					_displayImageView.move(0,(int)(y-_start_y), _moveSensitivity);
				}else{	// 制限しない
					_displayImageView.move((int)(x-_start_x),(int)(y-_start_y), _moveSensitivity);
				}

				// Each applied step moves the reference, so the next step uses only the new
				// distance.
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
    	// Items are added by mode. Titles and icons that depend on state are updated in
    	// onPrepareOptionsMenu, so the items are kept in fields.
    	super.onCreateOptionsMenu(menu);

    	MyLog.d(new Throwable(),"onCreateOptionsMenu");

    	// 「トップ画面表示」
    	_menuItemTopScreen =
    		menu.add(Menu.NONE, MN_ID_TOP_SCREEN, 0, R.string.option_menu_top_screen)
    			.setIcon(R.drawable.ic_menu_top_screen);
    	
    	// The language item is offered only in EJ mode, labelled with the language it switches to.
    	if(_resHelper.isEJMode()){
	    	if(_currentLanguage == LANGUAGE_JAPANESE){	// 日本語
	    		// 「English」
		    	_menuItemLanguage =
		    		menu.add(Menu.NONE, MN_ID_E_J, 0, R.string.option_menu_language_e)
		    			.setIcon(R.drawable.ic_menu_language_j_to_e);
	    	}else{	// 英語
	    		// 「日本語」
		    	_menuItemLanguage =
		    		menu.add(Menu.NONE, MN_ID_E_J, 0, R.string.option_menu_language_j)
		    			.setIcon(R.drawable.ic_menu_language_e_to_j);
	    	}
    	}

        // The link item toggles whether both sides' indexes move together.
        if(_resHelper.isEJMode()){
        	if(_linkEJindexFlag){
        		// 「日英リンク解除」
		    	_menuItemLink =
		    		menu.add(Menu.NONE, MN_ID_LINK_EJ, 0, R.string.option_menu_unlink)
		    			.setIcon(R.drawable.ic_menu_unlink);
        	}else{
        		// 「日英リンク」
		    	_menuItemLink =
		    		menu.add(Menu.NONE, MN_ID_LINK_EJ, 0, R.string.option_menu_link)
		    			.setIcon(R.drawable.ic_menu_link);
        	}
		}
		
        if(_resHelper.isEJMode()){
        	// 「Webブラウザ連携」
    		_menuItemWebBrows =
    			menu.add(Menu.NONE,MN_ID_WEB_BROWS,0, R.string.option_menu_search)
    				.setIcon(android.R.drawable.ic_menu_search);
        }

        // The camera item exists only in memory mode.
        if(_resHelper.isMemoryMode()){	// メモリ閲覧モード
        	// 「メモリカメラ起動」
    		_menuItemCamera =
    			menu.add(Menu.NONE,MN_ID_CAMERA,0, R.string.option_menu_camera)
    				.setIcon(R.drawable.ic_menu_camera);
        }

    	// 「ファイルを開く」
    	_menuItemOpen =
    		menu.add(Menu.NONE,MN_ID_OPEN,0, R.string.option_menu_open)
    			.setIcon(R.drawable.ic_menu_add);

    	// 「ブックマーク」
    	_menuItemBookMark =
    		menu.add(Menu.NONE,MN_ID_BOOKMARK,0, R.string.option_menu_bookmark)
    			.setIcon(R.drawable.ic_menu_bookmark);
    	
        // Acceleration and watch items exist only outside memory mode.
        if(!_resHelper.isMemoryMode()){	// ファイル閲覧モード
        	// 「加速度設定」
    		_menuItemAcceleration =
    			menu.add(Menu.NONE,MN_ID_ACCELERATION,0, R.string.option_menu_acceleration)
    				.setIcon(R.drawable.ic_menu_acceleration);
        }
    	
        if(!_resHelper.isMemoryMode()){	// ファイル閲覧モード
        	// 「スマートウォッチ」
    		_menuItemSmartWatch =
    			menu.add(Menu.NONE, MN_ID_SMARTWATCH, 0, R.string.option_menu_smartwatch)
    				.setIcon(R.drawable.ic_menu_watch);
        }

        // 「指定頁ヘ」
    	_menuItemPageJump =
    		menu.add(Menu.NONE,MN_ID_PAGE_JUMP,0, R.string.option_menu_page_jump)
    			.setIcon(R.drawable.ic_menu_goto);
    	
        // The rotation item's label is the opposite of the current system auto-rotation setting.
        if(isAutoRotationEnable())	// オートローテーション許可
        	// 「画面回転禁止」
        	_menuItemRotation =
        		menu.add(Menu.NONE,MN_ID_ROTATION,0, R.string.option_menu_rotation_disable)
        			.setIcon(R.drawable.ic_menu_rotation_ng);
        else	// オートローテーション禁止
        	// 「画面回転許可」
        	_menuItemRotation =
        		menu.add(Menu.NONE,MN_ID_ROTATION,0, R.string.option_menu_rotation_enable)
        			.setIcon(R.drawable.ic_menu_rotation);
        
        if(!_resHelper.isMemoryMode()){	// メモリ閲覧モード以外
        	
	        if(isDownload()){	// ダウンロード中
	        	// 「ダウンロード終了」
	        	_menuItemDownload =
	        		menu.add(Menu.NONE,MN_ID_DOWNLOAD,0, R.string.option_menu_download_end)
	        			.setIcon(R.drawable.ic_menu_download);
	        }else{	// 待機中
	        	// 「ダウンロード開始」
	        	_menuItemDownload =
	        		menu.add(Menu.NONE,MN_ID_DOWNLOAD,0, R.string.option_menu_download)
	        			.setIcon(R.drawable.ic_menu_download);
	        }
        }
        
        // The marker item exists only in memory mode, labelled by the controller view's
        // visibility.
        if(_resHelper.isMemoryMode() && _markerControllerView!=null){
        	if(_markerControllerView.getVisibility() == View.VISIBLE){
        		// 「マーカOFF」
        		_menuItemMarker =
        			menu.add(Menu.NONE,MN_ID_MARKER,0, R.string.option_menu_marker_off)
        				.setIcon(R.drawable.ic_menu_marker);
        	}else{
        		// 「マーカON」
        		_menuItemMarker =
        			menu.add(Menu.NONE,MN_ID_MARKER,0, R.string.option_menu_marker_on)
        				.setIcon(R.drawable.ic_menu_marker);
        	}
        }
        
        if(_resHelper.isMemoryMode()){	// メモリ閲覧モードのみ
        	// 「ファイル操作」
    		_menuItemFileOperation =
    			menu.add(Menu.NONE,MN_ID_FILE_OPERATION,0, R.string.option_menu_file_operation)
    				.setIcon(R.drawable.ic_menu_file_operation);
        }
        
        // 「設定」
        _menuItemSetup =
        	menu.add(Menu.NONE,MN_ID_SETUP,0, R.string.option_menu_setup)
        		.setIcon(android.R.drawable.ic_menu_preferences);

        // 「ガイド開始」
        if(isTutorial()){	// ガイド実行中
	        _menuItemTutorial =
	        	menu.add(Menu.NONE,MN_ID_TUTORIAL,0, R.string.option_menu_tutorial_end)
	        		.setIcon(R.drawable.ic_menu_tutorial);
        }else{	// ガイド停止中
	        _menuItemTutorial =
	        	menu.add(Menu.NONE,MN_ID_TUTORIAL,0, R.string.option_menu_tutorial)
	        		.setIcon(R.drawable.ic_menu_tutorial);
        }

        // The product key item appears only in memory mode without a key.
        if(_resHelper.isMemoryMode() && !_resHelper.isKeyAuthed()){
        	// 「製品キー入力」
        	_menuItemProductKey =
        		menu.add(Menu.NONE,MN_ID_PRODUCTKEY,0, R.string.option_menu_productkey)
        			.setIcon(R.drawable.ic_menu_key);
        }
        
        // The PR item appears outside memory mode, and only if its package was absent when the
        // menu was built.
        if(!_resHelper.isMemoryMode() && !CommonUtil.isPackageExist(this,PR_PATH)){	// マイ参考書アプリがインストールされていない場合のみ
        	// 「マイ参考書アプリを紹介」
	        _menuItemPR = menu.add(Menu.NONE,MN_ID_PR,0,R.string.option_menu_pr).setIcon(R.drawable.ic_menu_pr);
        }
        
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Each update is guarded by null because the item may not exist in this mode.
    	if(_menuItemLanguage != null){
	    	if(_currentLanguage == LANGUAGE_JAPANESE){	// 日本語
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
    	
    	if(_resHelper.isMemoryMode() && _markerControllerView!=null){
        	if(_markerControllerView.getVisibility() == View.VISIBLE){
        		// 「マーカOFF」
        		_menuItemMarker.setTitle(R.string.option_menu_marker_off);
        	}else{
        		// 「マーカON」
        		_menuItemMarker.setTitle(R.string.option_menu_marker_on);
        	}
        }
    	
    	// On the top screen the page jump, bookmark and top screen items hide; memory mode also
    	// hides file operation and marker.
    	_menuItemTopScreen.setVisible(!_isTopScreenFlag);
    	_menuItemPageJump.setVisible(!_isTopScreenFlag);
    	_menuItemBookMark.setVisible(!_isTopScreenFlag);
    	
    	if(_resHelper.isMemoryMode()){	// メモリ閲覧モードのみ
    		_menuItemFileOperation.setVisible(!_isTopScreenFlag);
    		_menuItemMarker.setVisible(!_isTopScreenFlag);
    	}
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // true is returned for every known id, and false for any other.
        boolean dataFinish = false;
        
        switch( item.getItemId() )
        {
            // Switch language (Japanese/English)
            case 0:
            {
                switchLanguage();
                showToast(R.string.toast_hint_language, Toast.LENGTH_LONG);
                dataFinish = true;
                break;
            }
            case 1:
            {
                // While unlinked, turns move only the shown side, and the unlink icon stays
                // visible.
                if (_linkEJindexFlag)
                {
                    _linkEJindexFlag = false;
                    _unlinkIcon.setVisibility(View.VISIBLE);
                    showToast(this.getText(R.string.toast_unlink_ea).toString(), Toast.LENGTH_SHORT);
                }
                else
                {
                    _linkEJindexFlag = true;
                    _unlinkIcon.setVisibility(View.INVISIBLE);
                    showToast(this.getText(R.string.toast_link_ea).toString(), Toast.LENGTH_SHORT);
                }
                dataFinish = true;
                break;
            }
            case 2:
            {
                showOpenMethodSelectDialog();
                dataFinish = true;
                break;
            }
            case 3:
            {
                showCreateBookMarkDialog();
                dataFinish = true;
                break;
            }
            case 4:
            {
                showAccelerationDialog();
                dataFinish = true;
                break;
            }
            // Page select
            case 5:
            {
                showPageSelectDialog();
                dataFinish = true;
                break;
            }
            // Toggle tutorial
            case 6:
            {
                // The same item starts or ends the tutorial.
                if (isTutorial())
                    endTutorial();
                else
                    startTutorial();
                
                dataFinish = true;
                break;
            }
            
            // File operation
            case 7:
            {
                showFileOperationDialog();
                dataFinish = true;
                break;
            }
            // Setup
            case 8:
            {
                showSetupPanel();
                dataFinish = true;
                break;
            }
            // Start browser
            case 9:
            {
                if (isBrowsing() == false)
                {
                    startBrowse();
                }
                else
                {
                    stopBrowse();
                }
                dataFinish = true;
                break;
            }
            // Toggle download screen
            case 10:
            {
                // The download page is closed through endTutorial, which clears both flags.
                if (isDownload())
                    endTutorial();
                else
                    showDownload();
                
                dataFinish = true;
                break;
            }
            // Rotation enable/disable
            case 11:
            {
                // Writes the system auto-rotation setting.
                if(isAutoRotationEnable())
                    setAutoRotationEnable(false);
                else
                    setAutoRotationEnable(true);
                dataFinish = true;
                break;
            }
            
            // Display / invisible marker controller
            case 12:
            {
                //
                // Marker controller is only toggled in memory mode
                //
                if (_resHelper.isMemoryMode() && (_markerControllerView != null))
                {
                    // The marker item toggles by the controller's enabled state and saves it under
                    // the key onWindowFocusChanged reads.
                    if (_markerControllerView.isEnable())
                    {
                        showMarkerController(false);
                        // save the visivility setting
                        _resHelper.putToSp( R.string.key_sp_marker_controller_disp, false );
                        _resHelper.commitSp();
                    }
                    else
                    {
                        showMarkerController(true);
                        // save the visivility setting
                        _resHelper.putToSp( R.string.key_sp_marker_controller_disp, true );
                        _resHelper.commitSp();
                    }
                }
                dataFinish = true;
                break;
            }
            case 13:
            {
                showTopScreen();
                dataFinish = true;
                break;
            }
            case 14:
            {
                openCamera();
                dataFinish = true;
                break;
            }
            case 15:
            {
                // A bind and key request are attempted before the product key message is shown.
                checkKeyService();

                _dialogHelper.showProductKeyInitialMessage();

                dataFinish = true;
                break;
            }
            case 16:
            {
                _dialogHelper
                    .getWebViewDialog(
                        R.string.option_menu_pr,
                        getString(R.string.pr_url),
                        R.string.btn_googleplay,
                        _dialogHelper.getGotoGooglePlayListener( PR_MARKET_URL ),
                        null,
                        null,
                        R.string.btn_cancel,
                        _dialogHelper.getCancelListener()).show();

                dataFinish = true;
                break;
            }
            case 17:
            {
                // If the watch controller is installed, it is launched. Its dialog can hide the
                // page buttons and sliders for this session without saving, or reread the saved
                // settings to undo that.
                if ( CommonUtil.isPackageExist(this, SMART_VIEWER_CONTROLLER_PACKAGE) )
                {
                    MyLog.i( new Throwable(), "Exists:jp.fenritor.ussy.extension.svcontroller" );
                    _smartExtensionHelper.launchSmartExtension( SMART_VIEWER_CONTROLLER_PACKAGE );
                            
                    _dialogHelper.getMessageDialog(
                        R.string.option_menu_smartwatch,
                        R.string.dialog_smartwatch_control_set,
                        R.string.btn_change_setting,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // These fields change only in memory; getSettingValues restores
                                // the saved values.
                                _setupPageBtnVisible = getString( R.string.val_invisible );
                                _setupSliderBVisible = false;
                                _setupSliderRVisible = false;
                                _setupSliderLVisible = false;
                                
                                setPageBtnVisibility(_pageNextBtn, getString( R.string.val_invisible ) );
                                setPageBtnVisibility(_pagePrevBtn, getString( R.string.val_invisible ) );
                                setSliderBVisibility(false);
                                setSliderRLVisibility(_sliderRView, false);
                                setSliderRLVisibility(_sliderLView, false);
                            }
                        },
                        R.string.btn_revert_setting,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                getSettingValues();
                            }
                        },
                        R.string.btn_cancel,
                        _dialogHelper.getCancelListener() ).show();
                }
                else
                {
                    MyLog.i( new Throwable(), "Not exists!!:jp.fenritor.ussy.extension.svcontroller" );
                    
                    _dialogHelper.getMessageDialog(
                        null,
                        R.string.dialog_smartwatch_control,
                        R.string.btn_googleplay,
                        _dialogHelper.getGotoGooglePlayListener( SMART_VIEWER_CONTROLLER_MARKET_URL ),
                        null,
                        null,
                        R.string.btn_cancel,
                        _dialogHelper.getCancelListener() ).show();
                }
                dataFinish = true;
                break;
            }
            default:
                break;
        }
        return dataFinish;
    }
    
    
    /**
     * The function checks the status of auto rotation 
     * 
     * @retval true   Auto rotation enable
     * @retval false  Auto rotation disable
     */
    private boolean isAutoRotationEnable()
    {
        // Reads Settings.System.ACCELEROMETER_ROTATION, treating a missing value as 0, so
        // disabled.
        boolean value = false;
        
        // Get the system settings
        int setting = Settings.System.getInt(
            getContentResolver(),
            Settings.System.ACCELEROMETER_ROTATION,
            0 );
        
        // Convert to human readable boolean value
        value = ( setting != 0 );
        
        return value;
    }
    
    
    /**
     * To enable or disable (=lock) auto rotation.<br>
     * This function rewrites system settings.
     * 
     * @param enableOrDisable    If you wish to enable, specify 'true'.
     *                           If you wish to disable, specify 'false'.
     */
    private void setAutoRotationEnable(boolean enableOrDisable)
    {
        // 1 enables system auto-rotation and 0 locks it.
        int setVal;
        
        // Map value
        if (enableOrDisable)
        {
            setVal = 1;
        }
        else
        {
            setVal = 0;
        }
        
        // Write to the system settings
        Settings.System.putInt(
            getContentResolver(),
            Settings.System.ACCELEROMETER_ROTATION,
            setVal);
        
        // Notice results to the user
        if (enableOrDisable == true)
        {
            showToast(R.string.toast_rotation_enable, Toast.LENGTH_SHORT);
        }
        else
        {
            showToast(R.string.toast_rotation_disable, Toast.LENGTH_SHORT);
        }
    }
    
    
    /**
     * To start web browser to save images.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void startBrowse()
    {
        // Shows the browser and raises the bottom slider by the search box height so the box does
        // not cover it.
        if (_webBrowserView != null)
        {
            _webBrowserView.setVisibility(View.VISIBLE);
            _webBrowserView.startWebView();
            
            // change the _sliderBView position
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_sliderBView.getLayoutParams();
            lp.setMargins( 0, 0, 0, _webBrowserView.getSearchBoxHeight() );
            _sliderBView.setLayoutParams(lp);
        }
    }
    
    
    /**
     * To terminate web browser to save images.
     */
    private void stopBrowse()
    {
        // Hides the browser and drops the slider back to the bottom.
        if (_webBrowserView != null)
        {
            _webBrowserView.setVisibility(View.INVISIBLE);
            // change the _sliderBView position
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_sliderBView.getLayoutParams();
            lp.setMargins( 0, 0, 0, 0 );
            _sliderBView.setLayoutParams(lp);
        }
    }
    
    
    /**
     * To get the status of browser whether it is displaying or not.
     * 
     * @return true  Browser is enable
     * @return false Browser is invisible
     */
    private boolean isBrowsing()
    {
        if (_webBrowserView == null)
            return false;
        else if (_webBrowserView.getVisibility() == View.VISIBLE)
            return true;
        else
            return false;
    }
    
    
    /**
     * To get the status of the navigator view whether it is enable or not.
     * 
     * @return true  Navigator is enable
     * @return false Navigator is invisible
     */
    private boolean isNavigator()
    {
        // Always false outside memory mode, where no navigator exists.
        if ((_navigatorView != null) && (_navigatorView.getVisibility() == View.VISIBLE))
            return true;
        else
            return false;
    }
    
    
    /**
     * Make the navigation view invisible.
     */
    private void hideNavigator()
    {
        // The checkbox state is saved as the navigator setting, and fileOpenDialogResult reads it
        // to decide whether to show the navigator again.
        if (_navigatorView != null)
        {
            _navigatorView.setVisibility( View.INVISIBLE );
            CheckBox checkBox = (CheckBox)_navigatorView.findViewById( R.id.checkBox );
            Boolean visible = checkBox.isChecked();
    
            // Save the current state
            _resHelper.putToSpForSettings( R.string.key_setup_navigator_enable, visible );
            _resHelper.commitSpForSettings();
        }
    }
    
    
    /**
     * Make the navigation view visible.
     */
    private void showNavigator() 
    {
        // Each showing starts with the box checked.
        if (_navigatorView != null)
        {
    
            _navigatorView.setVisibility( View.VISIBLE );
            CheckBox checkBox = (CheckBox)_navigatorView.findViewById( R.id.checkBox );
            checkBox.setChecked( true );
        }
    }
    
    
    /**
     * The list positions 0, 1 and 2 match the order of the items array.
     */
    private void showFileOperationDialog()
    {
        final CharSequence[] items =
        {
            getString(R.string.file_operation_rename),
            getString(R.string.file_operation_delete),
            getString(R.string.file_operation_close)
        };
        
        _dialogHelper
            .getListDialog(
                R.string.option_menu_file_operation,
                items,
                new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int item )
                    {
                        switch (item)
                        {
                            // Rename the image file
                            case 0:
                            {
                                showRenameCurrentFileDialog();
                                break;
                            }
                            // Delete the image file
                            case 1:
                            {
                                // Only image-list files can be deleted; archives get an
                                // explanatory alert.
                                if ( getCurrentFileManager().getFileType() == FileManagerBase.FileType.IMAGE )
                                {
                                    showDeleteCurrentFileDialog();
                                }
                                else
                                {
                                    _dialogHelper.getSimpleAalertDialog(
                                        null,
                                        R.string.dialog_delete_file_type,
                                        R.string.btn_close ).show();
                                }
                                break;
                            }
                            // Display close dialog
                            case 2:
                            {
                                showCloseDialog();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } ).show();
    }
    
    
    /**
     * Rotation callbacks pause while the dialog is open. The "no" button resumes them; closing the
     * image shows the top screen, which keeps them paused.
     */
    private void showCloseDialog()
    {
        MyLog.d( new Throwable() );
        
        // build dialog
        // 1. Instance
        // 2. Set the message and title
        // 3. Add the event on button select
        //////////////////////////////
        _dialogHelper.getSimpleSelectDialog(
            null,
            R.string.dialog_close,
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Close the displaying image
                    closeDisplayImage();
                }
            },
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    _rotationManager.pause( false );
                    dialog.cancel();
                }
            }).show();
        //////////////////////////////
        
        // Stop auto rotation
        _rotationManager.pause( true );
    }
    
    
    private void showDeleteCurrentFileDialog()
    {
        MyLog.d( new Throwable() );
        
        // The path is read here for the message and read again on confirm.
        String filePath = getCurrentFileManager().getFilePathAt( getCurrentIndex() );
        
        // build dialog
        // 1. Instance
        // 2. Set the message and title
        // 3. Add the event on button click
        //////////////////////////////
        _dialogHelper.getSimpleSelectDialog(
            null,
            getString( R.string.dialog_delete_this_file ) + "\n" + filePath + "(.mrkr)",
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    String filePath = getCurrentFileManager().getFilePathAt( getCurrentIndex() );
                    
                    // Not image type -> toast message
                    if ( filePath.isEmpty() || ( getCurrentFileManager().getFileType() != FileManagerBase.FileType.IMAGE ) )
                    {
                        Toast.makeText(
                            _instance,
                            getString( R.string.fatal_error ),
                            Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        if (getCurrentFileManager().deleteFile( filePath ) == true)
                        {
                            // Delete the line data when the memory mode.
                            if ( _resHelper.isMemoryMode() == true )
                            {
                                // In memory mode the current lines are cleared once the file is
                                // gone.
                                _markerMgr.deleteAllLines();
                            }
                            
                            // Deleting at index 0 closes the viewer; otherwise the previous page
                            // is shown.
                            if (getCurrentIndex() == 0)
                            {
                                // Due to the last image, to close the displaying image
                                closeDisplayImage();
                            }
                            else
                            {
                                // To display previous image
                                displayPreviousImage( ANIMATION_KIND.SLIDE );
                            }
                            
                            Toast.makeText(
                                _instance,
                                getString( R.string.toast_file_deleted ),
                                Toast.LENGTH_LONG ).show();
                        }
                        else
                        {
                            Toast.makeText(
                                _instance,
                                getString( R.string.fatal_error ),
                                Toast.LENGTH_LONG ).show();
                        }
                    }
                }
            },
            new DialogInterface.OnClickListener()
            {
                public void onClick( DialogInterface dialog, int id )
                {
                    _rotationManager.pause( false );
                    dialog.cancel();
                }
            } ).show();
        //////////////////////////////
        
        // Pause auto rotation
        _rotationManager.pause( true );
    }
    
    
    private void showRenameCurrentFileDialog()
    {
        MyLog.i( new Throwable(), "showRenameCurrentFileDialog" );
        
        String fileNameAll;
        // This is an identity check. When the shown language's manager is its image list manager,
        // the name comes from its list at the current index; otherwise the manager's single file
        // name is used. Either way it is the file renamed below.
        if (getCurrentFileManager() == _iManagerJ || getCurrentFileManager() == _iManagerE)
        {
            // An image list's file name at the index, or the archive's own name.
            fileNameAll = getCurrentFileManager().getFileNameAt(getCurrentIndex());
        }
        else
        {
            fileNameAll = getCurrentFileManager().getFileName();
        }
        // The extension keeps its dot, so "page01.png" gives ".png" and "page01".
        String extention = fileNameAll.substring(fileNameAll.lastIndexOf("."));
        
        // without exention
        String fileName = fileNameAll.substring(0, fileNameAll.lastIndexOf("."));

        MyLog.i( this, " file Name = " + fileName);
        
        // Set the text box
        final EditText editView = new EditText(this);
        // The user edits only the base name; renameFile gets that text.
        editView.setText(fileName);
        editView.setInputType(InputType.TYPE_CLASS_TEXT);
        
        // Set dialog
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info) /** アイコンを設定 */           
            .setTitle(R.string.dialog_file_rename)          /** タイトルを設定 */

            .setView(editView) // set the dialog view
            
            .setPositiveButton(
                R.string.btn_ok,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Resume the screen rotation
                        _rotationManager.pause( false );

                        // Check
                        String filePath = getCurrentFileManager().getFilePathAt(getCurrentIndex());
                        // An empty return means the rename failed.
                        String newPath 
                            = CommonUtil.renameFile(filePath, editView.getText().toString());
                        
                        if ( newPath.isEmpty() )
                        {
                            // If the file path to return empty string, that means that it could
                            // not rename the file. Notice this to the user.
                            showToast( R.string.toast_error_rename, Toast.LENGTH_SHORT );
                        }
                        else
                        {
                            // Marker ファイルのリネーム
                            String markerFilePath = _resHelper.isMemoryMode() ? _markerMgr.getCurrentMarkerFilePath() : "";
                            // An empty marker path means there is no marker file to rename; only
                            // memory mode has marker files.
                            if ( markerFilePath.isEmpty() == false )
                            {
                                // The marker file takes the new base name plus the image's
                                // extension.
                                CommonUtil.renameFile(markerFilePath, editView.getText().toString() + extention );
                            }
                            
                            // Rewrite file names in the bookmark and the history
                            _bookMarkManager.rename(filePath, newPath);
                            _historyManager.rename(filePath, newPath);
                            
                            // Redisplay the image file; the other language keeps its own file
                            if (_currentLanguage == LANGUAGE_JAPANESE)
                                openFile(newPath, _fileManagerE.getFilePath());
                            else
                                openFile(_fileManagerJ.getFilePath(), newPath);
                        }
                    }
                })
            .setNegativeButton(
                R.string.btn_cancel,
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        _rotationManager.pause( false );
                        dialog.cancel();
                    }
                }).show();
        
        // Pause screen rotation
        _rotationManager.pause( true );
    }
    
    
    /**
     * Open the setup screen
     */
    private void showSetupPanel()
    {
        // Its result comes back to onActivityResult under the setup panel request code.
        Intent intent = new Intent(this, SetupActivity.class);
        startActivityForResult(intent, ACT_OPEN_SETUP_PANEL);
    }
    
    
    /**
     * These functions are implementation of FileSelectorDialog.onFileSelectorListener
     */
    
    
    /**
     * When the file selector dialog was closed, to judge the selected event.
     * 
     * @param file    The selected file
     */
    @Override
    public void onClickFileList(File file)
    {
        // Null shows an error toast; otherwise the file opens as the Japanese side with an empty
        // English path.
        if (file == null)
        {
            MyLog.d( new Throwable(), "" );
            Toast.makeText( getBaseContext(), 
                 getText(R.string.toast_error_open_file).toString(), Toast.LENGTH_SHORT ).show();
        }
        else
        {
            fileOpenDialogResult(file.getAbsolutePath(), "");
        }
    }
    
    
    /*---------------------------------------------------------------------------------
     * Private functions
     ---------------------------------------------------------------------------------*/
    /**
     * Switch Japanese and English Files
     */
    private void switchLanguage()
    {
        // Switching exists only in EJ mode and needs the target side to be valid.
        if (_resHelper.isEJMode())
        {
            int switchTo;
            
            // Calculate the opposite language
            if (_currentLanguage == LANGUAGE_JAPANESE)
                switchTo = LANGUAGE_ENGLISH;
            else
                switchTo = LANGUAGE_JAPANESE;
            
            // Calculate the target index
            int idx;
            if (switchTo == LANGUAGE_JAPANESE)
                idx = _indexJ;
            else
                idx = _indexE;

            // Select and check the file manager
            FileManagerBase fManager;
            if (switchTo == LANGUAGE_JAPANESE)
                fManager = _fileManagerJ;
            else
                fManager = _fileManagerE;
            
            if (fManager.isValid() != true)
            {
                MyLog.e( new Throwable(), "Can't switch language" );
                showToast(R.string.toast_error_switch_language, Toast.LENGTH_SHORT);
            }
            else
            {
                // Keep the index within the range of the target file manager
                if (idx >= fManager.getFileNum())
                {
                    // Readjust the index since the index is larger than possible
                    int rewindTo = fManager.getFileNum() - 1;
                    int decreased = idx - rewindTo;
                    _indexJ -= decreased;
                    _indexE -= decreased;
                    idx = rewindTo;
                }
                else if (idx < 0)
                {
                    // Readjust the index since the index is lower than possible
                    _indexJ -= idx;
                    _indexE -= idx;
                    idx = 0;
                }
                
                // PREVIOUS and INIT_POS_CONTINUE keep the zoom and position across the switch.
                startDisplayImage(
                    switchTo,
                    idx,
                    DisplayImageView.ScalePolicy.PREVIOUS,
                    DisplayImageView.InitialPosition.INIT_POS_CONTINUE );
                
                // Display a toast
                _currentLanguage = switchTo;
                // The language changes only after display, and it is saved for the next launch.
                if (switchTo == LANGUAGE_JAPANESE)
                    showToast(R.string.toast_japanese, Toast.LENGTH_SHORT);
                else
                    showToast(R.string.toast_english, Toast.LENGTH_SHORT);
                
                // Last displaying state remember Japanese or English
                _resHelper.putToSp( R.string.key_sp_language, _currentLanguage );
                _resHelper.commitSp();
            }
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		MyLog.i(new Throwable(), "onActivityResult");
		Boolean needReload = false;
		switch (requestCode) {
		// The file panel returns both paths in extras.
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
			// Settings are reread whatever the result code, and needReload records whether the
			// page must be shown again.
			needReload = getSettingValues();
			String selectedItem;
			if (resultCode == Activity.RESULT_OK) {
				// The setup screen can also ask for an action by returning its key.
				selectedItem = intent.getStringExtra(KEY_SETUP_SELECTED);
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
							// Opening the store page sets the rating count to -1, stopping future
							// prompts.
							_resHelper.putToSp(R.string.key_sp_rating_dialog_cnt, -1);
							_resHelper.commitSp();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// A changed scale, position or spread mode redisplays the current page.
			if (needReload) {
				startDisplayImage(_currentLanguage, getCurrentIndex(),
						_adjustMode, _initialPosition);
			}
			break;
		// A gallery image opens as both sides with the same path.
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
				// A null intent counts as success if the file at _capturedImagePath exists.
				if (intent == null) {
					MyLog.w(new Throwable(), "intent = null");
					File f = new File(_capturedImagePath);
					MyLog.i(this, "_capturedImagePath = " + _capturedImagePath);
					if (f.exists()) {
						fileOpenDialogResult(_capturedImagePath, _capturedImagePath);
						// The new photo is opened and then offered for renaming, since its name is
						// a timestamp.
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
		case ACT_OPEN_MARKER_SETTING:
			// The marker settings are reread only when the result is not OK.
			if (resultCode != Activity.RESULT_OK && _resHelper.isMemoryMode()) {
				if (_markerControllerView != null)
					_markerControllerView.getMarkerSettings();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Default button positions per setting. With the right scroll direction, the next button goes
	 * to the right edge and the previous button to the left.
	 */
	private void updatePageBtnPos(String pageBtnPos) {
		int pageNextBtnX = 0;
		int pagePrevBtnX = 0;
		int pageNextBtnY = 0;
		int pagePrevBtnY = 0;
		if (_setupScrollDirection.equals(getString(R.string.val_direction_right))) {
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
		// Top, centre or bottom positions; the top uses one button height from the top.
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
			setPageBtnPos(_pagePrevBtn, pagePrevBtnX, pagePrevBtnY);
			// 座標を保存
			savePageBtnPos(_pageNextBtn, pageNextBtnX, pageNextBtnY);
			savePageBtnPos(_pagePrevBtn, pagePrevBtnX, pagePrevBtnY);
		}
	}

	// TODO DOWNLOAD/TUTORIALを共通化するか否か
	private void startTutorial() {
		// Loads the tutorial with the cache cleared and pauses rotation until endTutorial.
		_tutorialView.loadUrl(getString(R.string.tutorial_url));
		_tutorialView.clearCache(true);
		_tutorialLayout.setVisibility(View.VISIBLE);
		_isTutorial = true;
		_isDownload = false;
		_rotationManager.pause(true);
	}

	/**
	 * Both flags clear, whichever page was showing.
	 */
	private void endTutorial() {
		_tutorialLayout.setVisibility(View.INVISIBLE);
		_isTutorial = false;
		_isDownload = false;
		_rotationManager.pause(false);
	}

	@SuppressWarnings("unused")
	private boolean isTutorial() {
		// Both the flag and the WebView's own visibility are checked; endTutorial clears the flag.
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
		return _isDownload && _tutorialView.getVisibility() == View.VISIBLE;
	}

	/**
	 * The positions 0 to 3 match the listItems order.
	 */
	private void showOpenMethodSelectDialog() {
		final String[] listItems = { getString(R.string.dialog_open_file_method_explorer),
				getString(R.string.dialog_open_file_method_bookmark),
				getString(R.string.dialog_open_file_method_gallery),
				getString(R.string.dialog_open_file_method_history) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.option_menu_open);
		builder.setItems(listItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // File Open
					showFileOpenDialog();
					break;
				case 1: // BookMark
					openBookMark();
					break;
				case 2: //gallery
					// The gallery result returns under ACT_OPEN_GALLERY.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					MainViewerActivity.this.startActivityForResult(intent, ACT_OPEN_GALLERY);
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
		// EJ mode uses the panel activity with both current paths; other modes use an in-app file
		// dialog on the Japanese path.
		if (_resHelper.isEJMode()) {
			Intent newIntent = new Intent(MainViewerActivity.this, OpenFilesPanelActivity.class);
			newIntent.putExtra(getString(R.string.key_intent_path_j), _fileManagerJ.getFilePath());
			newIntent.putExtra(getString(R.string.key_intent_path_e), _fileManagerE.getFilePath());
			newIntent.putExtra(getString(R.string.key_intent_safemode), _setupSafeMode);
			MainViewerActivity.this.startActivityForResult(newIntent, ACT_OPEN_FILE_PANEL);
		} else {
			_rotationManager.pause(true);
			FileSelectorDialog dlg = new FileSelectorDialog(this);
			dlg.setOnFileSelectorDialogListener(this);
			dlg.setDirectorySelect(false);
			dlg.setSafeMode(_setupSafeMode);
			dlg.setFilters(OpenFilesPanelActivity.FILTERS);
			String path = _fileManagerJ.getFilePath();
			// A path of length 0 or 1 falls back to the external storage root.
			if (path.length() <= 1)
				path = Environment.getExternalStorageDirectory().toString();
			File defaultPath = new File(path);
			if (defaultPath.isFile())
				dlg.setSelectdFile(defaultPath);

			dlg.show(defaultPath.getAbsolutePath(), path);
		}
	}

	/**
	 * Opens the files, shows the navigator in memory mode if enabled, resumes rotation and records
	 * the result in history.
	 */
	private void fileOpenDialogResult(String filePathJ, String filePathE) {
		openFile(filePathJ, filePathE);
		if (_resHelper.isMemoryMode()) {
			Boolean isChecked = _resHelper.getBooleanFromSpForSettings(R.string.key_setup_navigator_enable, true);
			if (isChecked) {
				showNavigator();
			}
		}
		_rotationManager.pause(false);
		String currentLanguageForHistory = _currentLanguage == LANGUAGE_JAPANESE ? "J" : "E";
		_historyManager.addHistory(filePathJ, filePathE, _indexJ, _indexE, currentLanguageForHistory);
	}

	/**
	 * Only sides whose path changed get their start index, a reset region, and newly stored
	 * values; setFilePath is called for both either way.
	 */
	public void openFile(String pathJ, String pathE) {
		endTutorial();
		hideTopScreen();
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
		int index = getCurrentIndex();
		// PREVIOUS is replaced by FIT_AUTO on opening.
		DisplayImageView.ScalePolicy adjustMode = (_adjustMode == DisplayImageView.ScalePolicy.PREVIOUS) ?
				DisplayImageView.ScalePolicy.FIT_AUTO : _adjustMode;
		startDisplayImage(_currentLanguage, index, adjustMode, _initialPosition);
		// Marker lines load for the shown page after display.
		if (_resHelper.isMemoryMode()) {
			String path = getCurrentFileManager().getFilePathAt(getCurrentIndex());
			_markerMgr.loadLines(this, path);
		}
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
	
    /**
     * Choosing an entry calls back onClickBookMarkList.
     */
    private void openBookMark() {
        BookMarkSelectorDialog dlg = new BookMarkSelectorDialog(this, _bookMarkManager);
        dlg.setOnBookMarkSelectorDialogListener(this);
        dlg.show(getString(R.string.dialog_select_bookmark));
        MyLog.v(new Throwable());
    }

    /**
     * History mode of the same dialog, with the same callback.
     */
    private void openHistory() {
        BookMarkSelectorDialog dlg = new BookMarkSelectorDialog(this, _historyManager);
        dlg.setHistoryMode(true);
        dlg.setOnBookMarkSelectorDialogListener(this);
        dlg.show(getString(R.string.dialog_select_history));
        MyLog.v(new Throwable());
    }

	/**
	 * The dialog cannot be dismissed by Back. Rotation pauses after it shows and resumes via
	 * "open" or "cancel".
	 */
	private void showOpenFileDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
                String currentLanguageForBookMark = _currentLanguage == LANGUAGE_JAPANESE ? "J" : "E";
                String saveFileJ, saveFileE;
                int saveIndexJ, saveIndexE;
                // For image lists the bookmark stores the current file's path with index 0; for
                // archives it stores the archive path with the page index.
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
        _rotationManager.pause(true);
    }

    /**
     * Confirming clears both preference stores, restores the XML defaults, and restarts this
     * activity without transition animations.
     */
    private void showSettingsResetDialog() {
        MyLog.d(new Throwable(), "showSettingsResetDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_reset_settings))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        _resHelper.resetSp();
                        _resHelper.resetSpOfSettings();
                        // The setting version is stored again, since it was cleared with the
                        // stores.
                        convertSettingValue();
                        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.pref, true);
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
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        _rotationManager.pause(false);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        // Cancel and backing out both cancel the dialog, which resumes the rotation paused here.
        _rotationManager.pause(true);
    }

	private void showPageSelectDialog()
	{
		// A new dialog each time; the fields keep references for its listeners.
		_pageSelectDialog = new Dialog(this);
		_pageSelectDialog.setContentView(R.layout.page_select);
		_pageSelectDialog.setTitle(R.string.option_menu_page_jump);

		// EditText
		_pageSelectEditText = (EditText) _pageSelectDialog
				.findViewById(R.id.pageNumEditText);
		// The text shows the 0-based current index.
		_pageSelectEditText.setText(getCurrentIndex() + "");
		_pageSelectEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 変換は不要
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// 変換は不要
			}

			@Override
			public void afterTextChanged(Editable s) {
				int num = 0;
				Editable edit = _pageSelectEditText.getText();
				// Empty or null text is treated as page 0. A number too long for an int is past
				// the last page, like any number above the max that the seek bar clamps.
				if ((edit != null) && (edit.toString().length() > 0)) {
					try {
						num = Integer.parseInt(edit.toString());
					} catch (NumberFormatException nfe) {
						num = Integer.MAX_VALUE;
					}
				}
				// setProgress clamps to 0 through max, so a very large number moves the bar to its
				// end.
				_pageSelectSeekBar.setProgress(num);
			}
		});

		// SeekBar
		_pageSelectSeekBar = (SeekBar) _pageSelectDialog
				.findViewById(R.id.pageNumSeekBar);
		// The maximum is the file count, one past the last index; displayAt clamps it.
		_pageSelectSeekBar.setMax(getMaxIndex());
		_pageSelectSeekBar.setProgress(getCurrentIndex());
		_pageSelectSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						MyLog.v(new Throwable(), String.valueOf(seekBar.getProgress()));
						_seekBarDruggingFlag = false;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						MyLog.v(new Throwable(), String.valueOf(seekBar.getProgress()));
						_seekBarDruggingFlag = true;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						MyLog.v(new Throwable(), progress + ", " + fromUser);
						// Only drags update the text. The text watcher also sets the progress,
						// which fires this callback; without the flag it would set the text again.
						if (_seekBarDruggingFlag) {
							_pageSelectEditText.setText(progress + "");
						}

					}
				});

		// btnOk
		_pageSelectDialog.findViewById(R.id.btnOk).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The jump uses the bar's progress, not the text.
						int index = _pageSelectSeekBar.getProgress();
						displayAt(index);
						_pageSelectDialog.dismiss();
					}
				});

		// btnCancel
		_pageSelectDialog.findViewById(R.id.btnCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						_pageSelectDialog.dismiss();
					}
				});

		_pageSelectDialog.show();
	}

	private void showAccelerationDialog()
	{
		// onClickAccelerationOK rereads the acceleration settings when the dialog confirms.
		_accelerationDialog = new AccelerationDialog(this);
		_accelerationDialog.setContentView(R.layout.acceleration_panel);
		_accelerationDialog.setTitle(R.string.ac_panel_title);
		_accelerationDialog.setOnAccelerationDialogListener(this);
		_accelerationDialog.show();
	}

	/**
	 * The icon shows only while acceleration is enabled. It is brought to the front so other views
	 * do not cover it.
	 */
	private void showAccelerationNg(boolean isNg)
	{
		// 加速度有効の場合だけ表示切り替えする
		if (_imageAccelerationIcon != null) {
			if (_setupAccelerationEnable) {
				// アイコンを手前に持ってくる
				_imageAccelerationIcon.bringToFront();
				
				if (isNg) {
					// 今加速度が邪魔をしている
					_imageAccelerationIcon.setImageResource(R.drawable.ic_acceleration_ng);
					_imageAccelerationIcon.setVisibility(View.VISIBLE);
				} else {
					// 今は加速度をあまり使っていない
					if (_setupAccelerationDisplay) {
						// 加速度表示する設定
						_imageAccelerationIcon.setImageResource(R.drawable.ic_acceleration_ok);
						_imageAccelerationIcon.setVisibility(View.VISIBLE);
					} else {
						// 加速度表示しない設定
						_imageAccelerationIcon.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// 今は加速度無効
				_imageAccelerationIcon.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Rereads all acceleration settings. It starts or stops RotationManager and enables exactly
	 * one axis callback for the chosen type.
	 */
	private void updateAccelerationSettings()
	{
		// SharedPreferencesからアクセラレーションの設定を取得
		int sensitivity = _resHelper.getIntFromSp(
				R.string.key_setup_acceleration_th, 30);
		String type = _resHelper.getStringFromSp(
				R.string.key_setup_acceleration_type,
				getString(R.string.val_acceleration_type_roll));
		_setupAccelerationDirection = _resHelper.getStringFromSp(
				R.string.key_setup_acceleration_direction,
				getString(R.string.val_acceleration_direction1));
		_setupAccelerationEnable = _resHelper.getBooleanFromSp(
				R.string.key_setup_acceleration_enable, false);
		_setupAccelerationDisplay = _resHelper.getBooleanFromSp(
				R.string.key_setup_acceleration_display, false);
		_setupAccelerationPrevious = _resHelper.getBooleanFromSp(
				R.string.key_setup_acceleration_previous, true);

		// 取得した値を表示する
		MyLog.d(this, "[Acceleration]enable: " + _setupAccelerationEnable);
		MyLog.d(this, "[Acceleration]direction: " + _setupAccelerationDirection);
		MyLog.d(this, "[Acceleration]type: " + type);
		MyLog.d(this, "[Acceleration]sensitivity: " + sensitivity);
		MyLog.d(this, "[Acceleration]display: " + _setupAccelerationDisplay);

		// 加速度有効？
		if (_setupAccelerationEnable) {
			_rotationManager.start();
		} else {
			_rotationManager.stop();
		}
		// コールバック設定
		_rotationManager.disableCallbackAzimuth();
		_rotationManager.disableCallbackPitch();
		_rotationManager.disableCallbackRoll();
		if (type.equals(getString(R.string.val_acceleration_type_azimuth))) {
			// The range is ±sensitivity; the default 30 gives -30 to 30.
			_rotationManager.setCallbackAzimuth(sensitivity * -1, sensitivity);
		} else if (type
				.equals(getString(R.string.val_acceleration_type_pitch))) {
			_rotationManager.setCallbackPitch(sensitivity * -1, sensitivity);
		} else if (type.equals(getString(R.string.val_acceleration_type_roll))) {
			_rotationManager.setCallbackRoll(sensitivity * -1, sensitivity);
		}
	}

	/**
	 * Ends any tutorial or download page, loads the saved checkbox state, and pauses rotation
	 * while shown.
	 */
	private void showTopScreen()
	{
		/* チュートリアル中であればチュートリアルを終了する */
		if (isTutorial() || isDownload()) {
			endTutorial();
		}

		// 設定を取得
		Boolean isChecked = _resHelper.getBooleanFromSp(R.string.key_sp_top_screen_cbox, true);
		CheckBox cboxNextTime = (CheckBox) findViewById(R.id.top_cbox_next_time);
		cboxNextTime.setChecked(isChecked);

		// 加速度を一時停止する
		_rotationManager.pause(true);

		_topScreenView.setVisibility(View.VISIBLE);
		_isTopScreenFlag = true;
	}

	/**
	 * Called on every successful display, so it also resumes rotation even when no top screen was
	 * shown.
	 */
	private void hideTopScreen()
	{
		/* 設定を更新 */
		CheckBox cboxNextTime = (CheckBox) findViewById(R.id.top_cbox_next_time);
		// check box の状態を保持する
		Boolean isChecked = cboxNextTime.isChecked();
		// Saves the checkbox state when the screen is hidden, so showTopScreen restores it next
		// time. Only a shown top screen's box was loaded from the store and seen by the user.
		if (_isTopScreenFlag) {
			_resHelper.putToSp(R.string.key_sp_top_screen_cbox, isChecked.booleanValue());
			_resHelper.commitSp();
		}

		// 加速度再開
		_rotationManager.pause(false);

		_topScreenView.setVisibility(View.INVISIBLE);
		_isTopScreenFlag = false;
	}

	private boolean isTopScreen()
	{
		return _isTopScreenFlag;
	}

	/** 古い設定値を新しい形式の sp 値に変換する. */
	private void convertSettingValue()
	{
		// Converts pre-version settings once per setting version.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		if (sp.getInt(getString(R.string.key_sp_setting_version), -1) != CURRENT_SETTING_VERSION) {
			// settings version が上がっていないと処理しない。
			editor.putInt(getString(R.string.key_sp_setting_version), CURRENT_SETTING_VERSION);
	
			// A fresh install without a scroll direction only records the version.
			if (!sp.contains(getString(R.string.key_setup_scroll_direction))) {
				// スクロール向き が設定されていなければ、convertも何もしない
				editor.commit();
			} else {
				MyLog.w(new Throwable(), "start convertSettingValue");
				// The old boolean slider keys become the string settings: on maps to flip or zoom,
				// off maps to "not use".
				if (sp.contains("key_setup_page_slider_enable")) {
					if (sp.getBoolean("key_setup_page_slider_enable", true)) {
						// 有効のときはフリック
						editor.putString(getString(R.string.key_setup_slider_b), getString(R.string.val_slider_flip));
					} else {
						editor.putString(getString(R.string.key_setup_slider_b), getString(R.string.val_slider_not_use));
					}
				}
				// RIGHT
				if (sp.contains("key_setup_zoom_slider_r_enable")) {
					if (sp.getBoolean("key_setup_zoom_slider_r_enable", true)) {
						// 有効のときはズーム
						editor.putString(getString(R.string.key_setup_slider_r), getString(R.string.val_slider_zoom));
					} else {
						editor.putString(getString(R.string.key_setup_slider_r), getString(R.string.val_slider_not_use));
					}
				}
				// LEFT
				if (sp.contains("key_setup_zoom_slider_l_enable")) {
					if (sp.getBoolean("key_setup_zoom_slider_l_enable", false)) {
						// 有効のときはズーム
						editor.putString(getString(R.string.key_setup_slider_l), getString(R.string.val_slider_zoom));
					} else {
						editor.putString(getString(R.string.key_setup_slider_l), getString(R.string.val_slider_not_use));
					}
				}
				editor.commit();
			}
		}
	}

	/**
	 * Writes the defaults once, guarded by a flag in the plain store while the values go to the
	 * settings store; several defaults differ in memory mode.
	 */
	private void setInitialSettingValues()
	{
		MyLog.d(new Throwable(), "setInitialSettingValues : " + _resHelper.getStringFromSpForSettings(R.string.key_setup_scroll_direction, ""));

		if (!_resHelper.getBooleanFromSp(R.string.key_sp_initial_setting, false)) {
			/* まだ初期設定をしていない */
			MyLog.i(new Throwable(), "Start Initial setting !!!!!!!!");

			_resHelper.putToSpForSettings(R.string.key_setup_slider_b,
					getString(R.string.val_slider_flip));
			_resHelper.putToSpForSettings(R.string.key_setup_slider_b_display,
					getString(R.string.val_visible));

			if (_resHelper.isMemoryMode()) {
				// memoryMode
				_resHelper.putToSpForSettings(
						R.string.key_setup_slider_r,
						getString(R.string.val_slider_scroll));
			} else {
				// memoryMode 以外
				_resHelper.putToSpForSettings(R.string.key_setup_slider_r,
						getString(R.string.val_slider_zoom));
			}
			_resHelper.putToSpForSettings(R.string.key_setup_slider_r_display,
					getString(R.string.val_visible));

			_resHelper.putToSpForSettings(R.string.key_setup_slider_l,
					getString(R.string.val_slider_zoom));
			_resHelper.putToSpForSettings(R.string.key_setup_slider_l_display,
					getString(R.string.val_visible));

			if (_resHelper.isMemoryMode()) {
				_resHelper.putToSpForSettings(R.string.key_setup_page_btn_enable, false);
			} else {
				_resHelper.putToSpForSettings(R.string.key_setup_page_btn_enable, true);
			}

			_resHelper.putToSpForSettings(R.string.key_setup_page_btn_display, getString(R.string.val_visible));
			_resHelper.putToSpForSettings(R.string.key_setup_page_btn_show_hint, true);

			if (_resHelper.isMemoryMode()) {
				// メモリーモードは normal
				_resHelper.putToSpForSettings(R.string.key_setup_move_sensitivity, getString(R.string.val_sensitivity_normal));
			} else {
				// メモリーモード以外は high
				_resHelper.putToSpForSettings(R.string.key_setup_move_sensitivity, getString(R.string.val_sensitivity_high));
			}

			_resHelper.putToSpForSettings(R.string.key_setup_cont_scroll, false);

			// メモリーモードはtrue / それ以外はfalse
			if (_resHelper.isMemoryMode()) {
				_resHelper.putToSpForSettings(R.string.key_setup_flick_page, true);
			} else {
				_resHelper.putToSpForSettings(R.string.key_setup_flick_page, false);
			}
			_resHelper.putToSpForSettings(R.string.key_setup_spread, getString(R.string.val_spread_off));
			_resHelper.putToSpForSettings(R.string.key_setup_adjust_mode, getString(R.string.val_adjust_width));
			if (_resHelper.isMemoryMode()) {
				// メモリーモードは top_left
				_resHelper.putToSpForSettings(R.string.key_setup_initial_position,
						getString(R.string.val_initial_position_top_left));
			} else {
				_resHelper.putToSpForSettings(R.string.key_setup_initial_position,
						getString(R.string.val_initial_position_top_right));
			}
			_resHelper.putToSpForSettings(R.string.key_setup_vibration, true);
			_resHelper.putToSpForSettings(R.string.key_setup_safe_mode, false);
			_resHelper.putToSpForSettings(R.string.key_setup_animation, true);
			_resHelper.putToSpForSettings(R.string.key_setup_acceleration_display, true);
			_resHelper.putToSpForSettings(R.string.key_setup_move_restriction, false);
			_resHelper.putToSpForSettings(R.string.key_setup_control_volume_button,
					getString(R.string.val_volume_button_page));
			// 「スクロールの向き」の左右
			_resHelper.putToSpForSettings(R.string.key_setup_scroll_direction, getString(R.string.val_direction_right));
			// ステータスバー
			_resHelper.putToSpForSettings(R.string.key_setup_status_bar, false);

			// NAVIGATOR ENABLE は memoryMode の時のみ
			if (_resHelper.isMemoryMode()) {
				_resHelper.putToSpForSettings(
						R.string.key_setup_navigator_enable, true);
			}

			// Commit
			_resHelper.commitSpForSettings();

			/* 初期設定完了 */
			_resHelper.putToSp(R.string.key_sp_initial_setting, true);
			_resHelper.commitSp();
		}
	}
	
	/**
	 * 端末の設定値を取得します
	 * @return 再読み込みが必要な場合true
	 */
	private Boolean getSettingValues()
	{
		// Logging.
		MyLog.d(new Throwable(),"getSettingValues");
		
		// 返値
		Boolean needReload = false;
			
		// コンティニュアススクロールの取得
		_setupContScroll = _resHelper.getBooleanFromSpForSettings(
				R.string.key_setup_cont_scroll,false);
		
		// バイブレーションの取得
		_setupVibration =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_vibration,true);
		
		// 安全モードの取得
		_setupSafeMode = _resHelper.getBooleanFromSpForSettings(
				R.string.key_setup_safe_mode ,true);
		// フリックによるページめくりの取得
		_setupFlickFlip =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_flick_page ,false);		
		// アニメーションの取得
		_setupAnimationEnable =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_animation,true);		
		// 加速度の表示の取得（AccelerationDialogが保存する側から読む）
		_setupAccelerationDisplay =
				_resHelper.getBooleanFromSp(
						R.string.key_setup_acceleration_display,true);
		// 移動中の操作の制限の取得		
		_setupMoveRestriction =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_move_restriction,false);
		// 音量ボタンの操作設定の取得			
		_setupVolumeBtn =
				_resHelper.getStringFromSpForSettings(
						R.string.key_setup_control_volume_button,
						getString(R.string.val_volume_button_page));
		// スクロール方向の取得			
		_setupScrollDirection =
				_resHelper.getStringFromSpForSettings(
						R.string.key_setup_scroll_direction,
						getString(R.string.val_direction_right));
		// getSettingValues reads mostly from the settings store, and the acceleration display from
		// the plain one. Only a change of scale policy, initial position or spread mode makes it
		// return true.
		_setupSliderB =
				_resHelper.getStringFromSpForSettings(
						R.string.key_setup_slider_b,
						getString(R.string.val_slider_flip));	
		_setupSliderR = 
				_resHelper.getStringFromSpForSettings(
						R.string.key_setup_slider_r,
						getString(R.string.val_slider_scroll));
		_setupSliderL = 
				_resHelper.getStringFromSpForSettings(
						R.string.key_setup_slider_l,
						getString(R.string.val_slider_zoom));
		
		
		// 安全モードの設定
		_displayImageView.setSafeMode(_setupSafeMode);

		// ステータスバーの表示設定を取得する
		Boolean setupHideStatusBar = _resHelper.getBooleanFromSpForSettings(
				R.string.key_setup_status_bar, false);
		// The status bar setting toggles fullscreen.
		if (setupHideStatusBar) {
			// 非表示を表す
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			// 非表示を解除する
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
			
		// 一旦非表示にする
		setSliderRLVisibility(_sliderLView,false);
		// Sliders go idle before their new settings are applied.
		setSliderRLVisibility(_sliderRView,false);
		setSliderBVisibility(false);
		showAccelerationNg(false);
			
		// 調整を取得する
		String strAdjustMode = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_adjust_mode, getString(R.string.val_adjust_previous));
		
		// Unknown scale strings are logged and fall back to FIT_AUTO.
		ScalePolicy adjustMode = ScalePolicy.PREVIOUS; 
		if (strAdjustMode.equals(getString(R.string.val_adjust_auto))) {
			adjustMode = ScalePolicy.FIT_AUTO;
		} else if (strAdjustMode.equals(getString(R.string.val_adjust_width))) {
			adjustMode = ScalePolicy.FIT_WIDTH;
		} else if (strAdjustMode.equals(getString(R.string.val_adjust_height))) {
			adjustMode = ScalePolicy.FIT_HEIGHT;
		} else if (strAdjustMode.equals(getString(R.string.val_adjust_previous))) {				
			adjustMode = ScalePolicy.PREVIOUS;
		} else {
			// どれも該当しない場合
			// エラーとして、デフォルト値で継続する
			MyLog.e(new Throwable(), "Can't get _adjustMode!!" +
				getString(R.string.val_adjust_auto) + ","+ strAdjustMode);
			adjustMode = ScalePolicy.FIT_AUTO;
		}
		// 調整モードが変更されたか確認する			
		if (adjustMode != _adjustMode) {
			_adjustMode = adjustMode;
			needReload = true;
		}
			
		// 初期表示位置
		InitialPosition initialPosition = _initialPosition;
		// An unknown position string keeps the previous value.
		String strInitialPosition = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_initial_position, getString(R.string.val_initial_position_top_right));
		if (strInitialPosition.equals(getString(R.string.val_initial_position_continue))) {
			initialPosition = InitialPosition.INIT_POS_CONTINUE;
		} else if (strInitialPosition.equals(getString(R.string.val_initial_position_top_left))) {
			initialPosition = InitialPosition.INIT_POS_TOP_LEFT;
		} else if (strInitialPosition.equals(getString(R.string.val_initial_position_top_center))) {
			initialPosition = InitialPosition.INIT_POS_TOP_CENTER;
		} else if (strInitialPosition.equals(getString(R.string.val_initial_position_top_right))) {
			initialPosition = InitialPosition.INIT_POS_TOP_RIGHT;
		} else if (strInitialPosition.equals(getString(R.string.val_initial_position_center_left))) {
			initialPosition = InitialPosition.INIT_POS_CENTER_LEFT;
		} else if (strInitialPosition.equals(getString(R.string.val_initial_position_center_center))) {
			initialPosition = InitialPosition.INIT_POS_CENTER_CENTER;
		} else if (strInitialPosition.equals(getString(R.string.val_initial_position_center_right))) {
			initialPosition = InitialPosition.INIT_POS_CENTER_RIGHT;
		} else {
			// どれも該当しない場合
			MyLog.e(new Throwable(), "Can't get _adjustMode!! ! " + getString(R.string.val_initial_position_top_right));
		}
		// 縮小した時の位置の変更有無を確認
		if (initialPosition != _initialPosition) {
			_initialPosition = initialPosition;
			needReload = true;
		}
		
		// 設定値の取得
		String strMoveSensitivity =
				_resHelper.getStringFromSpForSettings(R.string.key_setup_move_sensitivity,
						getString(R.string.val_sensitivity_high));
			
		// Unknown sensitivity falls back to NORMAL.
		if (strMoveSensitivity.equals(getString(R.string.val_sensitivity_low))) {
			_moveSensitivity = MOVE_SENSITIVITY_LOW;
		} else if (strMoveSensitivity.equals(getString(R.string.val_sensitivity_normal))) {
			_moveSensitivity = MOVE_SENSITIVITY_NORMAL;
		} else if (strMoveSensitivity.equals(getString(R.string.val_sensitivity_high))) {
			_moveSensitivity = MOVE_SENSITIVITY_HIGH;
		} else {
			MyLog.e(new Throwable(), "Can't get _moveSensitivity!!!");
			_moveSensitivity = MOVE_SENSITIVITY_NORMAL;	
		}			
		
		// "Not use" makes the bottom slider INVISIBLE, so it takes no touches; otherwise its icon
		// shows its function.
		if (_setupSliderB.equals(getString(R.string.val_slider_not_use))) {
			_sliderBView.setVisibility(View.INVISIBLE);
		}else {
			_sliderBView.setVisibility(View.VISIBLE);
			ImageView imgSliderIcon = (ImageView)findViewById(R.id.img_page_slider_icon);
			// 方向
			if (_setupSliderB.equals(getString(R.string.val_slider_flip))) {			
				if (_setupScrollDirection.equals(getString(R.string.val_direction_right))) {
					imgSliderIcon.setImageResource(R.drawable.page_slider_pn);
				}  else {
					imgSliderIcon.setImageResource(R.drawable.page_slider_np);								
				}
			} else if (_setupSliderB.equals(getString(R.string.val_slider_scroll))) {
				imgSliderIcon.setImageResource(R.drawable.scroll_h_slider_icon);		
			}
		}				
		// 設定値の取得
		String pageSliderVisible =  _resHelper.getStringFromSpForSettings(
				R.string.key_setup_slider_b_display,
				getString(R.string.val_visible));			
		 // Read after the visibility change, so setSliderBVisibility works on the VISIBLE view.
		 _setupSliderBVisible= pageSliderVisible.equals(getString(R.string.val_visible));
		setSliderBVisibility(false);	
			
		// The right slider follows the same rules with its own icon.
		if (_setupSliderR.equals(getString(R.string.val_slider_not_use))) {
			_sliderRView.setVisibility(View.INVISIBLE);				
		}else {
			ImageView imgSliderIcon = (ImageView)findViewById(R.id.img_zoom_slider_r_icon);								
			_sliderRView.setVisibility(View.VISIBLE);	
			if (_setupSliderR.equals(getString(R.string.val_slider_zoom))) {
				imgSliderIcon.setImageResource(R.drawable.zoom_slider_icon);
			}else if (_setupSliderR.equals(getString(R.string.val_slider_scroll))) {
				imgSliderIcon.setImageResource(R.drawable.scroll_v_slider_icon);								
			}
				
		}				
		// 設定値の取得
			
		String sliderRVisible = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_slider_r_display, getString(R.string.val_visible));			
		_setupSliderRVisible = sliderRVisible.equals(getString(R.string.val_visible));
		setSliderRLVisibility(_sliderRView,false);

		// 設定値の取得
		if (_setupSliderL.equals(getString(R.string.val_slider_not_use))) {
			// The left slider follows the same rules too.
			_sliderLView.setVisibility(View.INVISIBLE);				
		}else {
			ImageView imgSliderIcon = (ImageView)findViewById(R.id.img_zoom_slider_l_icon);
			_sliderLView.setVisibility(View.VISIBLE);	
			if (_setupSliderL.equals(getString(R.string.val_slider_zoom))) {
				imgSliderIcon.setImageResource(R.drawable.zoom_slider_icon);
			}else if (_setupSliderL.equals(getString(R.string.val_slider_scroll))) {
				imgSliderIcon.setImageResource(R.drawable.scroll_v_slider_icon);								
			}
		}				
		String sliderLVisible = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_slider_l_display, getString(R.string.val_visible));			
		_setupSliderLVisible = sliderLVisible.equals(getString(R.string.val_visible));
		setSliderRLVisibility(_sliderLView,false);
			
		// ページ送りボタン
		// Memoryモードの場合はデフォルト値はfalse
		boolean defaultValue = true;
		// Memory mode defaults the page buttons to disabled.
		if (_resHelper.isMemoryMode()) {
			// Memoryモードの場合
			defaultValue = false;
		}
		boolean isPageBtnEnable =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_page_btn_enable,
						defaultValue);
		_setupPageBtnShowHint =
				_resHelper.getBooleanFromSpForSettings(
						R.string.key_setup_page_btn_show_hint,
						true);	
		// Disabled buttons are INVISIBLE and take no touches; enabled ones use the display
		// setting's alpha.
		if (isPageBtnEnable) {
			_pageNextBtn.setVisibility(View.VISIBLE);
			_pagePrevBtn.setVisibility(View.VISIBLE);
		} else {
			// ページ送りボタンを隠す
			_pageNextBtn.setVisibility(View.INVISIBLE);
			_pagePrevBtn.setVisibility(View.INVISIBLE);
		}
		// 設定値の取得
		_setupPageBtnVisible = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_page_btn_display, getString(R.string.val_visible));			
		// The UP state applies the new alpha setting.
		setPageBtnState(_pageNextBtn,BTN_STATE.UP);
		setPageBtnState(_pagePrevBtn,BTN_STATE.UP);

		// ページ送りボタンの位置変更確認
		if (_resHelper.getBooleanFromSp(
				R.string.key_sp_page_btn_pos_changed, false))
		{
			// 変更されている場合の処理
			String pageBtnPos = _resHelper.getStringFromSpForSettings(
					R.string.key_setup_page_btn_pos,getString(R.string.val_page_btn_pos_c));
		
			// A position changed in setup moves both buttons to the new default and saves them,
			// then the flag clears.
			updatePageBtnPos(pageBtnPos);
		
			// 値を戻し、ヒント表示する
			_resHelper.putToSp(R.string.key_sp_page_btn_pos_changed, false);
			_resHelper.commitSp();			
		
			// ヒント表示
			showToast(R.string.toast_hint_key_flip_btn, Toast.LENGTH_LONG);
		
		}
		// 見開き表示の取得
		String spreadMode = _resHelper.getStringFromSpForSettings(
				R.string.key_setup_spread, getString(R.string.key_setup_spread));
	
		// Changing spread mode resets and stores the starting region and asks for a reload. An
		// unknown value counts as spreads off.
		if (spreadMode.equals(getString(R.string.val_spread_lr))) {
			if (_setupSpreadMode != SpreadMode.LEFT_TO_RIGHT) {
				_setupSpreadMode = SpreadMode.LEFT_TO_RIGHT;
				_currentDisplayRegion = DisplayRegion.LEFT;
				_resHelper.putToSp(R.string.key_sp_display_region,
						displayRegion2Int(_currentDisplayRegion));
				_resHelper.commitSp();			
				needReload = true;
			}
		} else if (spreadMode.equals(getString(R.string.val_spread_rl))) {
			if (_setupSpreadMode != SpreadMode.RIGHT_TO_LEFT) {
				_setupSpreadMode = SpreadMode.RIGHT_TO_LEFT;
				_currentDisplayRegion = DisplayRegion.RIGHT;
				_resHelper.putToSp(R.string.key_sp_display_region,
						displayRegion2Int(_currentDisplayRegion));
				_resHelper.commitSp();			
				needReload = true;
			}		
		} else {
			// 該当しない場合はOFFの見開き表示
			if (_setupSpreadMode != SpreadMode.OFF) {
				_setupSpreadMode = SpreadMode.OFF;
				_currentDisplayRegion = DisplayRegion.ALL;
				_resHelper.putToSp(R.string.key_sp_display_region,
						displayRegion2Int(_currentDisplayRegion));
				_resHelper.commitSp();			
				needReload = true;
			}		
		}

		MyLog.d(new Throwable(),"_setupContScroll = "+_setupContScroll);
		MyLog.d(new Throwable(),"_setupScrollDirection = "+_setupScrollDirection);
		MyLog.d(new Throwable(),"_moveSensitivity = "+_moveSensitivity);
		MyLog.d(new Throwable(),"_setupVolumeBtn = "+_setupVolumeBtn);
		MyLog.d(new Throwable(),"_setupMoveRestriction = "+_setupMoveRestriction);					
		MyLog.d(new Throwable(),"spreadMode = "+spreadMode);
	
		return needReload;
	}
	
	/**
	 * 画像の表示を開始します
	 * @param language 言語インデックス
	 * @param index ファイルインデックス
	 * @param scalePolicy 縮小ポリシー
	 * @param initialPosition 初期表示位置
	 * @return 正常に表示が開始された場合、true
	 */
	private boolean startDisplayImage(final int language, final int index,
			final ScalePolicy scalePolicy,
			final InitialPosition initialPosition) {
		// Sets the marker region, picks the manager for the given language, loads the page, and on
		// success hides the top screen and loads markers.
		MyLog.v(new Throwable(),"startDisplayImage");
		
		// In memory mode the display region is set before the image loads.
		if(_resHelper.isMemoryMode())
		{
			// Memoryモードの場合
			// 表示領域の設定
			_markerMgr.setCurrentDisplayRegion(_currentDisplayRegion);
		}
		
		// The manager follows the language argument, while marker loading below uses the current
		// language.
		FileManagerBase fManager =
				((language == LANGUAGE_JAPANESE) ? _fileManagerJ : _fileManagerE);
		
		// ファイルが開けなかった場合
		if (!fManager.isValid()) {
			showOpenFileDialog(getString(R.string.dialog_open_failure));
			MyLog.e(new Throwable(),"Can't open file(Path =" 
					+ fManager.getFilePath() + " ,index = " + index + ")");
			return false;
		}
		
		boolean isRet = true;
	
		// Safe mode reads from a File when the manager cannot decode a stream.
		if (_setupSafeMode && !fManager.canDecodeInputStream(index)) {
			if (!_displayImageView.LoadImageFile( 
					fManager.getFile(index), true, scalePolicy, initialPosition,
					fManager.getRotationDegrees(index),_currentDisplayRegion)) {
				isRet = false;
			}
		} else {
			// Otherwise a stream is tried first, with a File as fallback.
			if (!_displayImageView.LoadInputStream( 
					fManager.getInputStream(index), true,
					scalePolicy, initialPosition,
					fManager.getRotationDegrees(index),
					_currentDisplayRegion)) {
				if (!_displayImageView.LoadImageFile( 
						fManager.getFile(index), true,
						scalePolicy, initialPosition,
						fManager.getRotationDegrees(index),
						_currentDisplayRegion)) {
					isRet = false;
				}			
			}
		}
			
		if (!isRet) {
			showToast(getString(R.string.toast_cannot_open) +
					" index:" + index, Toast.LENGTH_SHORT);
		} else {
			// 正常
			_displayImageView.setVisibility(View.VISIBLE);
			// トップスクリーンの隠蔽
			hideTopScreen();
			
			// ファイルのロード		
			if (_resHelper.isMemoryMode()) {
				// Image lists load each file's own lines at marker index 0; archives keep one
				// marker set indexed by page.
				if (getCurrentFileManager().getFileType() ==
						FileManagerBase.FileType.IMAGE) {
					// 画像の場合
					_markerMgr.loadLines(this,
							getCurrentFileManager().getFilePathAt(index));
					_markerMgr.setCurrentIndex(0);
				} else {
					// 画像以外の場合
					_markerMgr.setCurrentIndex(index);
				}
				// With "keep marker visibility" off, the new page's lines are covered once loaded.
				if (!_markerMgr.isRemain()) {
					_markerMgr.setAllVisibility(true);
				}
			}
		}
		return isRet;
	}
		
	/**
	 * 画像の表示を終了します
	 */
	public void closeDisplayImage() {
		// Hides the image, clears both managers' paths and indexes, and shows the top screen;
		// stored preferences are not changed.
		MyLog.d(new Throwable(),"Close");
		
		_displayImageView.setVisibility(View.INVISIBLE);
	
		_fileManagerJ.clearFilePath();
		_fileManagerE.clearFilePath();
		
		_indexJ = 0;
		_indexE = 0;
	
		// トップスクリーンの表示
		showTopScreen();
	}
	
	/**
	 * ポップアップを表示します
	 * @param barMessage 表示するメッセージ
	 * @param duration 表示時間
	 */
	public void showToast(String barMessage, int duration)
	{
		// Only the text of the existing toast changes, so the duration from its first call stays
		// in use.
		if (_toast != null) {
			_toast.setText(barMessage);
		} else {
			_toast = Toast.makeText(getBaseContext(), barMessage, duration);
		}
		_toast.show();		
	}
	
	/**
	 * ポップアップを表示します
	 * @param resId バーメッセージのリソースId
	 * @param duration 表示時間
	 */
	public void showToast(int resId, int duration)
	{
		showToast(getString(resId), duration);		
	}
	
	/**
	 * 現在の言語に対応した値を取得します。
	 * @param indexJ 日本語のときの値。
	 * @param indexE 英語のときの値。
	 * @return
	 */
	private int getCurrentIndex(int indexJ,int indexE)
	{
		// Picks the value matching the shown language.
		return ((_currentLanguage != LANGUAGE_JAPANESE) ? indexE :
				indexJ);
	}
	
	/**
	 * 現在のインデックス値を取得します。
	 * @return
	 */
	private int getCurrentIndex()
	{
		// The index of the shown side.
		return ((_currentLanguage == LANGUAGE_JAPANESE) ? _indexJ : _indexE);
	}
	
	/**
	 * 現在のファイルマネージャーを取得します。
	 * @return
	 */
	private FileManagerBase getCurrentFileManager()
	{
		// The manager of the shown side.
		return ((_currentLanguage == LANGUAGE_JAPANESE) ? _fileManagerJ :
					_fileManagerE);
	}
	
	/**
	 * 最大数のインデックスを取得します
	 * @return
	 */
	private int getMaxIndex()
	{
		// Returns the shown side's file count, one past its last index.
		return ((_currentLanguage == LANGUAGE_JAPANESE) ?
				_fileManagerJ.getFileNum() : _fileManagerE.getFileNum());
	}


	/**
	 * スリープタイマーをリセットします。
	 */
	private void resetSleepTimer()
	{
		// キータイムをリセットするためのダミーイベント
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN);
		// The synthetic key goes through dispatchKeyEvent to super.
		dispatchKeyEvent(event);						
	}	
	
	@Override
	public void onRotate(RotationManager.ROTATION_TYPE rotationType) {	

		// The acceleration result toast shows unless its setting is off.
		boolean isDisplayResult = _resHelper.getBooleanFromSp(R.string.key_setup_acceleration_display_result,
				true);
		
		// AZIMUTH_OVER, PITCH_UNDER and ROLL_OVER and AZIMUTH_UNDER, PITCH_OVER and ROLL_UNDER
		// are mirror groups: with direction1 the first group goes to the next
		// image and the second to the previous one, and direction2 swaps them. Any other direction
		// value only shows an error toast, and no page is turned. Previous turns need the
		// dialog's previous box.
		switch (rotationType){
		case AZIMUTH_OVER:
		case PITCH_UNDER:
		case ROLL_OVER:
			doVibrate();
			// Vibration and sleep-timer reset happen before the direction check.
			resetSleepTimer();
			if (_setupAccelerationDirection.equals(getString(R.string.val_acceleration_direction1))) {
				if (isDisplayResult) {
					showToast(R.string.bar_next, Toast.LENGTH_SHORT);
				}				
				displayNextImage(ANIMATION_KIND.SLIDE);
			} else if (_setupAccelerationDirection.equals(getString(R.string.val_acceleration_direction2))) {
				// A previous-page tilt with the previous setting off stops here after vibrating.
				if (!_setupAccelerationPrevious) break;
				if (isDisplayResult) {
					showToast(R.string.bar_previous, Toast.LENGTH_SHORT);
				}
				displayPreviousImage(ANIMATION_KIND.SLIDE);
			} else {
				// エラー
				showToast(R.string.toast_error, Toast.LENGTH_SHORT);
			}
			break;
		case AZIMUTH_UNDER:
		case PITCH_OVER:
		case ROLL_UNDER:
			doVibrate();
			resetSleepTimer();
			if (_setupAccelerationDirection.equals(getString(R.string.val_acceleration_direction1))) {
				if (!_setupAccelerationPrevious) break;
				if (isDisplayResult) {
					showToast(R.string.bar_previous, Toast.LENGTH_SHORT);
				}
				displayPreviousImage(ANIMATION_KIND.SLIDE);
			} else if (_setupAccelerationDirection.equals(getString(R.string.val_acceleration_direction2))) {
				if (isDisplayResult) {
					showToast(R.string.bar_next, Toast.LENGTH_SHORT);
				}
				displayNextImage(ANIMATION_KIND.SLIDE);
			} else {
				// エラー
				showToast(R.string.toast_error, Toast.LENGTH_SHORT);
			}
			break;
		// MOVING shows the "acceleration not available" indicator while the device is moving, and
		// NEUTRAL hides it again once the device is still. Neither case turns a page.
		case MOVING:
			// 移動開始
			MyLog.d(new Throwable(),"Moving");
			// The NG icon shows while moving.
			showAccelerationNg(true);				
			break;
		case NEUTRAL:
			// 端末静止
			MyLog.d(new Throwable(),"Neutral");
			// Neutral shows the OK icon or hides it, depending on the display setting.
			showAccelerationNg(false);				
			break;
		default:
			break;			
		}			
	}

	@Override
	public void onClickAccelerationOK() {
		// The dialog's confirmation reapplies the acceleration settings.
		updateAccelerationSettings();
	}

	@Override
	public void onClickBookMarkList(final String pathJ, final String pathE, int indexJ,
			int indexE, String language, final String date, boolean isScoreMode) {
		// Stored indexes are set before setFilePath, which replaces them with the start index for
		// image lists.
		_indexJ = indexJ;
		_indexE = indexE;
		if (_resHelper.isEJMode()) {
			// The saved language applies only in EJ mode.
			_currentLanguage = language.equals("J") ? LANGUAGE_JAPANESE : LANGUAGE_ENGLISH;
		}
		setFilePath(pathJ, pathE);

		MyLog.d(new Throwable(), "indexJ = " + _indexJ + " indexE = " + _indexE + " language = " + _currentLanguage + " pathJ = " + pathJ + " pathE = " + pathE);
		if (_resHelper.isMemoryMode()) {
			final String path;
			final int index;
			// Markers load for the Japanese side: an image list uses its file at _indexJ with
			// index 0, and an archive uses its path and page.
			if (_fileManagerJ == _iManagerJ) {
				path = _fileManagerJ.getFilePathAt(_indexJ);
				index = 0;
			} else {
				path = _fileManagerJ.getFilePath();
				index = _indexJ;
			}
			_markerMgr.loadLines(this, path);
			// A scoring history entry asks before loading its saved lines.
			if (isScoreMode) {
				final Context activity = this;
				_dialogHelper.getSimpleSelectDialog(null,
						R.string.dialog_scoring_history_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Loads the history only if one exists for that path, index and
								// date.
								if (_markerMgr.hasHistory(activity, path, index, date)) {
									_markerMgr.loadHistory(activity, path, index, date);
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
		// Display uses the shown language's index, with PREVIOUS replaced by FIT_AUTO.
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

		// The opened entry becomes the saved file and language.
		_resHelper.putToSp(R.string.key_sp_path_j, pathJ);
		_resHelper.putToSp(R.string.key_sp_path_e, pathE);
		_resHelper.putToSp(R.string.key_sp_index_j, _indexJ);
		_resHelper.putToSp(R.string.key_sp_index_e, _indexE);
		_resHelper.putToSp(R.string.key_sp_language, _currentLanguage);
		_resHelper.commitSp();
		final String languageCode = (_currentLanguage == LANGUAGE_JAPANESE) ? "J" : "E";
		// Each bookmark or history open is added to the history.
		_historyManager.addHistory(pathJ, pathE, _indexJ, _indexE, languageCode);
	}

	@Override
	public void onDeleteScoringHistory(final String pathJ,
			final int indexJ, final String date) {
		// Removes one scoring history for the Japanese path, index and date.
		_markerMgr.deleteHistory(this, pathJ, indexJ, date);
	}

	private static String getFilePathFromUri(Context context, Uri uri) {
		// A media-store image URI is resolved to its DATA column. Other URIs return their encoded
		// path unchanged, so percent escapes such as %20 remain.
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
	@Override
	public void onClickMarkerStart() {
		// Visibilities are saved, and the controls are hidden while marking.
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
		// The saved visibilities are restored, and the page's lines are saved.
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
	@Override
	public void onClickSaveScoringHistory(final int numNoAnswer,
			final int numOk, final int numNg, final int score) {
		// Without a key, saving is refused once the score list reaches the resource limit.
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
							// Image lists score their current file at index 0; archives score
							// their path and page.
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
								// The history is saved under the date of the score list's entry at
								// position 0.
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
		// Image lists query at index 0, archives at the page index, both on the Japanese side.
		int index = (_fileManagerJ == _iManagerJ) ? 0 : _indexJ;
		dlg.showScoringHistoryAt(_fileManagerJ.getFilePathAt(_indexJ), index);		
	}
	@Override
	public void onClickShowScoringHistoryAll() {
		BookMarkSelectorDialog dlg = new BookMarkSelectorDialog(MainViewerActivity.this,
				_saveScoreManager);
		dlg.setScoreMode(true);
		dlg.setOnBookMarkSelectorDialogListener(MainViewerActivity.this);
		// Lists every saved score.
		dlg.show(getString(R.string.dialog_select_score));		
	}

	@Override
	public void onClick(final View v) {
		// Dispatch for the top screen buttons.
		switch (v.getId())  {
		case R.id.top_btn_open:
			showOpenMethodSelectDialog();
			break;
		case R.id.top_btn_tutorial:
			startTutorial();
			break;
		case R.id.top_btn_prev:
			// "Prev" shows the saved page and hides the top screen on success.
			if (displayFirstImage()) {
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
		// The photo path is a timestamp .png in the app folder. It is kept in a field for a result
		// without an intent.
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
			startActivityForResult(intent, ACT_OPEN_CAMERA);
		}
	}
	/**
	 * Creates the folder if missing; null stops the camera on failure.
	 */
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
		return CommonUtil.getCurrentTimeStr("yyyyMMddHHmmss");
	}

	/**
	 * Returns true when authenticated, false outside memory mode, and otherwise whether
	 * bindService succeeded.
	 */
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
				            // The key is the current time to the hour, and ResponseHandler
				            // decrypts the reply with the same field.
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
			    // The answer comes to ResponseHandler through replyTo.
			    result = bindService(new Intent("jp.fenritor.ussy.mydrillbookmakerkey.MDMKeyService")
			    		.setPackage("jp.fenritor.ussy.mydrillbookmakerkey"),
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
		    // Without a payload, decryption is skipped and the reply is logged as an error.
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

	/**
	 * Watch commands arrive as broadcasts with an ACTION extra; each one wakes the display before
	 * acting.
	 */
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

				// Swipes turn pages, and vertical swipes zoom by 0.2.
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
					// The press offset is taken from the watch screen centre. POS_X 100 with width
					// 128 gives -(100-64) = -36.
					_smartExtensionPosX = -(posX - width / 2);
					_smartExtensionPosY = -(posY - height / 2);
					// The move restriction keeps only the larger axis.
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
						// A press repeats the move every 50 ms until release or a long press
						// cancels it.
						_smartExtensionTimer.schedule(new TimerTask() {
							public void run() {
								// Timer tasks run off the main thread, so each step is posted to
								// the main-thread handler.
								_smartExtensionHandler.post(new Runnable() {
									public void run() {
										_displayImageView.move(_smartExtensionPosX, _smartExtensionPosY, 0.3f);
									}
								});
							}
						}, 0, 50);
					} else {
						// A long press stops any repeat; otherwise it moves one step.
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

		// Registered once in onCreate and unregistered in onDestroy.
		registerReceiver(_receiver, filter);
	}
}
