package jp.fenritor.ussy.activities;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Messenger;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import java.util.Timer;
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
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.MarkerControllerView;
import jp.fenritor.ussy.views.MarkerEditorView;
import jp.fenritor.ussy.views.MarkerScoringView;
import jp.fenritor.ussy.views.WebBrowseView;

/**
 * The activity is its own listener for these dialogs, views, rotation and marker callbacks, so
 * adding or removing an interface also changes which callback methods it must provide.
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
     * A public compile-time constant, so other classes can use the same request code in switch
     * cases. It should differ from every other request code whose result this activity handles.
     */
    public static final int ACT_OPEN_MARKER_SETTING = 1004;

    private static final String PR_PATH = "jp.fenritor.ussy.mydrillbookmaker";
    private static final String KEY_SERVICE_PATH = "jp.fenritor.ussy.mydrillbookmakerkey.MDMKeyService";

    //外部ストレージに保存するファイルの名前
    private static final String LOCAL_FILE_BOOKMARK = "bookbark.txt";
    /**
     * These names are the files' names on external storage. Renaming one leaves data saved under
     * the old name unread.
     */
    private static final String LOCAL_FILE_HISTORY = "history.txt";
    private static final String LOCAL_FILE_SCORE = "score.txt";

    //設定ファイルの値のキー
    private final String KEY_SETUP_SELECTED;


    /**
     * Kinds of animation; a switch over this enum needs a case for each kind.
     */
    enum ANIMATION_KIND { ALPHA, SLIDE, ROTATE }

    //アクティビティとして扱い方をインスタンスでも扱いやすいように、Staticで作る。
    private static MainViewerActivity _instance = null;

    /**
     * This is a blank final, like the other constants declared without a value here. Each
     * constructor must assign it exactly once, and nothing can change it afterwards. Any new
     * constructor has to set all of them or the class will not compile.
     */
    private final int SLIDER_ALPHA;

    //各種のActivityに行くためのパラメータ
    private final int ACT_OPEN_FILE_PANEL;
    private final int ACT_OPEN_SETUP_PANEL;
    private final int ACT_OPEN_GALLERY;
    private final int ACT_OPEN_CAMERA;

    private final int LANGUAGE_JAPANESE;
    private final int LANGUAGE_ENGLISH;

    private final float DRUG_GAP_X;
    private final float DRUG_GAP_Y;

    private final float EDGE_RESION_SIDE;
    private final float EDGE_RESION_BOTTOM;

    private final float MOVE_JADGE_DISTANCE_MIN_R;   //縦横移動が決定する閾値
    private final float MOVE_JADGE_DISTANCE_MIN_FOR_MOVE_RESTRICTION_R;   //縦横移動が決定する閾値
    private final float MOVE_JADGE_DISTANCE_MAX_R;  //これ以上移動があったらホントにAction_Moveか調査
    private final float MOVE_SENSITIVITY_LOW;
    private final float MOVE_SENSITIVITY_NORMAL;
    private final float MOVE_SENSITIVITY_HIGH;

    //コントロールボタンの長押し判定 ms
    private final int LONG_PRESS_TIME;

    private final int FUKIDASHI_WIDTH;


    //レーティングのトースト表示の頻度（起動回数）
    private final int RATING_DIALOG_INTERVAL;
    private final int RATING_DIALOG_DATE_INTERVAL;

    Handler _handler;

    //サービスのメッセンジャー
    private Messenger _ServiceMessenger;    //サービスからのメッセンジャー
    private Messenger _SelfMessenger;       //サービスに渡す自分自身のメッセンジャー

    //サービスとの接続
    private ServiceConnection _Connection;


    //デコード系変数
    private String _encKey;
    private static final String CMN_KEY_TEXT1 = "ussy119mydrill12";
    private static final String CMN_KEY_TEXT2 = "ussy119mydrill34";


    //Viewインスタンス
    private static WebBrowseView _webBrowserView;

    /**
     * Static, so every instance of this activity shares these views, and they stay referenced
     * after the activity that set them is destroyed until another instance overwrites them. Code
     * that reads them must not assume they belong to the current instance.
     */
    private static DisplayImageView _displayImageView;

    private static WebView _tutorialView;

    private static RelativeLayout _mainLayout;

    private static ImageView _fukidashiNextView;
    private static ImageView _fukidashiPrevView;
    private static View _navigatorView;

    private static FrameLayout _sliderLView;
    private static FrameLayout _sliderRView;
    private static FrameLayout _sliderBView;
    private static View _tutorialLayout;

    private static View _topScreenView;
    private ImageView _imageAccelerationIcon;

    private static ImageView _pagePrevBtn;
    private static ImageView _pageNextBtn;


    //LinkEJボタン
    private static ImageView _unlinkIcon;

    //AccelerationDialogのクラスインスタンス
    AccelerationDialog _accelerationDialog;

    //ProgressBarのクラス
    private static ProgressBar _prgBar = null;

    //ジェスチャー用Detector
    private GestureDetector _gestureDetector;
    private ScaleGestureDetector _scaleGestureDetector;

    //モーション分析用変数
    private float _start_x;                 //タッチ開始X座標
    private float _start_y;                 //タッチ開始Y座標
    private Toast _toast;
    private Vibrator _vibrator;


    DisplayImageView.InitialPosition _initialPosition;

    DisplayImageView.ScalePolicy _adjustMode;

    //モーション分析用変数
    float _down_point_x;
    float _down_point_y;

    //色々回転用
    private RotationManager _rotationManager;

    //FIleManager群
    private FileManagerBase _fileManagerE;
    /**
     * Each of the E and J groups has a base manager plus an image, rar and zip manager, with its
     * own page index kept in _indexE or _indexJ.
     */
    private FileManagerImages _iManagerE;
    private FileManagerRar _rManagerE;
    private FileManagerZip _zManagerE;

    private FileManagerBase _fileManagerJ;
    private FileManagerImages _iManagerJ;
    private FileManagerRar _rManagerJ;
    private FileManagerZip _zManagerJ;

    private int _indexE;
    private int _indexJ;

    //EJリンクしてるかフラグ
    boolean _linkEJindexFlag;

    /**
     * Package-private like many fields here, so other classes in this package can read and write
     * it directly.
     */
    boolean _isOnLine;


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
    int _dispHeight;

    //MenuItemの収納変数群
    MenuItem _menuItemOpen;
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

    boolean _scrollingFlag;
    boolean _zoomingFlag;

    /**
     * The menu ids are also blank finals assigned at construction, so none of them can be used as
     * a case label in a switch statement.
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
    private String _setupAccelerationDirection;
    private String _setupScrollDirection;
    private DisplayImageView.SpreadMode _setupSpreadMode;

    private boolean _setupFlickFlip;
    private boolean _setupContScroll;

    private boolean _setupVibration;
    private boolean _setupSafeMode;

    //アニメーション設定
    private boolean _setupAnimationEnable;

    //加速度センサ設定
    private boolean _setupAccelerationEnable;
    private boolean _setupAccelerationDisplay;

    //スライダーボタン設定
    private boolean _setupSliderBVisible;
    private boolean _setupSliderRVisible;
    private boolean _setupSliderLVisible;


    private String _setupSliderB;
    private String _setupSliderR;
    private String _setupSliderL;

    private boolean _setupMoveRestriction;

    private String _setupPageBtnVisible;
    private boolean _setupPageBtnShowHint;

    /**
     * Together with _moveRestriction, this is part of the per-gesture state that is held in fields
     * between touch events.
     */
    boolean _moveFlippedFlag;

    //拡大縮小モードか
    boolean _scalingFlag;

    /**
     * MOVE_RESTRICTION is declared further down. Java allows a nested type to be used before its
     * declaration.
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
        NONE,
        HORIZONTAL,
        VERTICAL,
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


    BookMarkManager _bookMarkManager;
    BookMarkManager _historyManager;
    int _tmpVisibilityPageBtn;
    int _tmpVisibilitySliderB;
    int _tmpVisibilitySliderL;
    int _tmpVisibilitySliderR;

    //スマートViewerController対応
    private final String SMART_VIEWER_CONTROLLER_PACKAGE;
    SmartExtensionHelper _smartExtensionHelper;


    boolean _isDownload;

    boolean _longPressedFlag;

    ImageView _currentPageBtn;

    boolean _isTutorial;

    //スマートウォッチ関連
    private Timer _smartExtensionTimer;
    /**
     * Position kept alongside _smartExtensionTimer and _smartExtensionHandler, separate from the
     * touch coordinates in _start_x and _down_point_x.
     */
    private int _smartExtensionPosX;
    private int _smartExtensionPosY;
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
        UP,
        DOWN,
        /**
         * SPECIAL is a third state beyond UP and DOWN. Any switch over BTN_STATE needs a branch
         * for it.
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

}
