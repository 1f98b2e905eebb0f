package jp.fenritor.ussy.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.dialog.AccelerationDialog;
import jp.fenritor.ussy.dialog.BookMarkSelectorDialog;
import jp.fenritor.ussy.dialog.FileSelectorDialog;
import jp.fenritor.ussy.filemanager.FileManagerBase;
import jp.fenritor.ussy.filemanager.FileManagerImages;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.helpers.SmartExtensionHelper;
import jp.fenritor.ussy.managers.BookMarkManager;
import jp.fenritor.ussy.managers.MarkerManager;
import jp.fenritor.ussy.managers.RotationManager;
import jp.fenritor.ussy.shviewer.R;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.MarkerControllerView;
import jp.fenritor.ussy.views.WebBrowseView;

/**
 * This viewer holds a Japanese (J) and an English (E) file manager, each with its own index. It
 * implements the listeners of its dialogs, rotation manager, marker controller, touches and clicks
 * itself. The view references are static fields, so they are shared by all instances of the
 * activity.
 */
public class MainViewerActivity extends Activity implements AccelerationDialog.onAccelerationDialogListener,
        FileSelectorDialog.onFileSelectorListener, BookMarkSelectorDialog.onBookMarkSelectorListener,
        View.OnTouchListener, RotationManager.onRotationListener, MarkerControllerView.onMarkerControllerListener,
        View.OnClickListener
{
    /*--------------------------------
     *
     * Class Valiables
     *
     --------------------------------*/
    /**
     * Instance of own class
     */
    // Viewer Activity Instance
    private static MainViewerActivity	_instance				= null;
    
    /**
     * A Class to manage the resources provided by the intent
     */
    ResourceHelper						_resHelper;
    
    /**
     * Current displaying language
     */
    int									_currentLanguage;

    /**
     * Manager classes
     */
    private FileManagerImages			_iManagerJ;
    /**
     * _fileManagerJ may be the same object as _iManagerJ; the rename dialog tests this by
     * identity.
     */
    private FileManagerBase				_fileManagerJ;
    private FileManagerBase				_fileManagerE;
    private RotationManager				_rotationManager;
    
    /**
     * Index of the list of files that are dealt by this Activity
     */
    private int 						_indexJ;
    /**
     * switchLanguage shifts _indexJ and _indexE by the same amount when the target index is out of
     * range.
     */
    private int 						_indexE;
    
    
    /**
     * Private classes
     */
    DialogHelper						_dialogHelper;
    BookMarkManager						_bookMarkManager;
    BookMarkManager						_historyManager;
    private MarkerManager				_markerMgr;
    SmartExtensionHelper				_smartExtensionHelper;
    
    /**
     * Static class valiables
     */
    private static FrameLayout 			_sliderRView;
    private static FrameLayout 			_sliderLView;
    private static FrameLayout 			_sliderBView;
    private static ImageView			_unlinkIcon;
    private static WebBrowseView		_webBrowserView;
    private static View					_navigatorView;
    private static ImageView			_pagePrevBtn;
    private static ImageView			_pageNextBtn;
    
    /**
     * Marker controller view
     */
    private MarkerControllerView	    _markerControllerView;
    
    /**
     * This is true while the Japanese and English indexes are linked. Menu item 1 toggles it
     * together with the unlink icon.
     */
    boolean _linkEJindexFlag;
    
    /**
     * SLIDE is used when stepping back to the previous image after a delete.
     */
    enum ANIMATION_KIND
    {
        ALPHA,
        SLIDE,
        ROTATE;
    }
    
    /**
     * Set visibility values
     */
    private boolean                     _setupSliderBVisible;
    /**
     * These fields mirror the visibility settings; the smartwatch dialog overwrites them with the
     * hidden state.
     */
    private boolean                     _setupSliderRVisible;
    private boolean                     _setupSliderLVisible;
    private String                      _setupPageBtnVisible;
    /**
     * URLs for accessing to PR and SmartWatch page of GooglePlay
     */
    private String                      PR_MARKET_URL;
    /**
     * Both URLs are handed to Google Play listeners in menu items 16 and 17.
     */
    private String                      SMART_VIEWER_CONTROLLER_MARKET_URL;
    
    
    /**
     * Item ids 0 to 17 return true even when the action does nothing, for example case 12 outside
     * memory mode. Any other id returns false.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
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
                // The unlink icon is visible exactly while the J/E index link is off.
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
                    // The displayed state and the saved preference are changed together, and
                    // commitSp follows putToSp, so the preference holds the last chosen
                    // visibility.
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
                // When the controller package exists, it is launched and the dialog offers to hide
                // the page buttons and sliders. Without the package, the dialog only links to its
                // Google Play page.
                if ( CommonUtil.isPackageExist(this, "jp.fenritor.ussy.extension.svcontroller") )
                {
                    MyLog.i( new Throwable(), "Exists:jp.fenritor.ussy.extension.svcontroller" );
                    _smartExtensionHelper.launchSmartExtension( "jp.fenritor.ussy.extension.svcontroller" );
                            
                    _dialogHelper.getMessageDialog(
                        R.string.option_menu_smartwatch,
                        R.string.dialog_smartwatch_control_set,
                        R.string.btn_change_setting,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Only the in-memory setup fields and the views change here, and
                                // nothing is written to preferences. The revert button calls
                                // getSettingValues instead.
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
        // A missing ACCELEROMETER_ROTATION setting is read as 0, so it counts as disabled.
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
        // Writing system settings needs the WRITE_SETTINGS permission; without it
        // Settings.System.putInt throws SecurityException.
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
        // Without a browser view, neither the visibility nor the slider margin changes.
        if (_webBrowserView != null)
        {
            _webBrowserView.setVisibility(View.VISIBLE);
            _webBrowserView.startWebView();
            
            // change the _sliderBView position
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)_sliderBView.getLayoutParams();
            // The bottom margin equals the search box height so slider B stays above the browser's
            // search box; stopBrowse sets it back to 0. The cast requires _sliderBView to sit in a
            // FrameLayout.
            lp.setMargins( 0, 0, 0, _webBrowserView.getSearchBoxHeight() );
            // The margin changed above takes effect only once the params are set again.
            _sliderBView.setLayoutParams(lp);
        }
    }
    
    
    /**
     * To terminate web browser to save images.
     */
    private void stopBrowse()
    {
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
        // Visibility is the browsing state. A browser view hidden by stopBrowse counts as not
        // browsing.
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
        if (_navigatorView != null)
        {
            _navigatorView.setVisibility( View.INVISIBLE );
            CheckBox checkBox = (CheckBox)_navigatorView.findViewById( R.id.checkBox );
            // The checkbox state is saved as the navigator setting, so unchecking it before hiding
            // disables the navigator.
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
        if (_navigatorView != null)
        {
    
            _navigatorView.setVisibility( View.VISIBLE );
            CheckBox checkBox = (CheckBox)_navigatorView.findViewById( R.id.checkBox );
            // Showing always rechecks the box, so the saved value becomes false only if the user
            // unchecks it before the next hide.
            checkBox.setChecked( true );
        }
    }
    
    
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
                        // The case numbers follow the order of the items array above.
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
                                // Deletion is offered only for IMAGE files. Other types get an
                                // alert instead.
                                if ( (getCurrentFileManager().getFileType() == FileManagerBase.FileType.IMAGE) )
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
                    // This resumes the rotation paused at the end of this method; only the cancel
                    // button does so here.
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
        
        // This path is used only for the message text.
        String filePath = getCurrentFileManager().getFilePathAt( getCurrentIndex() );
        
        // build dialog
        // 1. Instance
        // 2. Set the message and title
        // 3. Add the event on button click
        //////////////////////////////
        _dialogHelper.getSimpleSelectDialog(
            null,
            (String) ( getString( R.string.dialog_delete_this_file ) + "\n" + filePath + "(.mrkr)" ),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The path is read again at click time, so it reflects the manager and index
                    // current when the user confirms, not when the dialog was built.
                    String filePath = getCurrentFileManager().getFilePathAt( getCurrentIndex() );
                    
                    // Not image type -> toast message
                    if ( filePath.isEmpty() || ( getCurrentFileManager().getFileType() != FileManagerBase.FileType.IMAGE ) )
                    {
                        // These toasts use the static _instance as context, so it must be set
                        // before the dialog is confirmed.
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
                                // In memory mode the marker lines of the deleted image are cleared
                                // as well.
                                _markerMgr.deleteAllLines();
                            }
                            
                            // After a successful delete, index 0 closes the display. Any higher
                            // index steps back to the previous image with a slide.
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
        // This is an identity check. When the Japanese manager is the image list manager, the name
        // comes from its list at _indexJ; otherwise the manager's single file name is used.
        if (_fileManagerJ == _iManagerJ)
        {
            fileNameAll = _fileManagerJ.getFileNameAt(_indexJ);
        }
        else
        {
            fileNameAll = _fileManagerJ.getFileName();
        }
        // The file name must contain a dot, because lastIndexOf returns -1 otherwise and substring
        // throws. For "a.b.jpg" the extension is ".jpg" and the editable name is "a.b".
        String extention = fileNameAll.substring(fileNameAll.lastIndexOf("."));
        
        // without exention
        String fileName = fileNameAll.substring(0, fileNameAll.lastIndexOf("."));

        MyLog.i( this, " file Name = " + fileName);
        
        // Set the text box
        final EditText editView = new EditText(this);
        editView.setText(fileName);
        editView.setInputType(InputType.TYPE_CLASS_TEXT);
        
        // Set dialog
        final String strPath = extention;
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info) /** アイコンを設定 */           
            .setTitle(R.string.dialog_file_rename)          /** タイトルを設定 */

            .setView(editView) // set the dialog view
            
            .setPositiveButton(
                R.string.btn_ok,
                new DialogInterface.OnClickListener()
                {
                    // Rotation is paused right after this dialog is shown, so both buttons resume
                    // it.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Resume the screen rotation
                        _rotationManager.pause( false );

                        // Check
                        String filePath = getCurrentFileManager().getFilePathAt(getCurrentIndex());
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
                            String markerFilePath = _markerMgr.getCurrentMarkerFilePath();
                            // An empty marker path means there is no marker file to rename.
                            if ( markerFilePath.isEmpty() == false )
                            {
                                CommonUtil.renameFile(markerFilePath, editView.getText().toString() + strPath );
                            }
                            
                            // Rewrite file names in the bookmark and the history
                            _bookMarkManager.rename(filePath, newPath);
                            // Bookmark and history entries are moved from the old path to the new
                            // one before the file is reopened, so both refer to the renamed file.
                            _historyManager.rename(filePath, newPath);
                            
                            // Redisplay the image file
                            openFile(newPath, newPath);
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
        Intent intent = new Intent(this, SetupActivity.class);
        // 1002 identifies this request when the setup activity returns its result.
        startActivityForResult(intent, 1002);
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
        // A null file is reported as an open error. Otherwise the absolute path is passed on with
        // an empty second argument.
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
        // Outside EJ mode nothing happens, not even a toast, yet the menu still reports the item
        // as handled.
        if (_resHelper.isEJMode())
        {
            // 0 selects the Japanese manager and index, 1 the English ones. Any value of
            // _currentLanguage other than 0 switches to 0.
            int switchTo;
            
            // Calculate the opposite language
            if (_currentLanguage == 0)
                switchTo = 1;
            else
                switchTo = 0;
            
            // Calculate the target index
            int idx;
            if (switchTo == 0)
                idx = _indexJ;
            else
                idx = _indexE;

            // Select and check the file manager
            FileManagerBase fManager;
            if (switchTo == 0)
                fManager = _fileManagerJ;
            else
                fManager = _fileManagerE;
            
            // An invalid target manager leaves the language, both indexes and the saved preference
            // unchanged. Only a toast is shown.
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
                    // The same shift is applied to both indexes, so the gap between the Japanese
                    // and English positions is kept. For example, with _indexJ 5, _indexE 8 and
                    // six English files, switching to English gives rewindTo 5 and decreased 3,
                    // leaving _indexJ 2 and _indexE 5.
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
                
                startDisplayImage(
                    switchTo,
                    idx,
                    DisplayImageView.ScalePolicy.PREVIOUS,
                    DisplayImageView.InitialPosition.INIT_POS_CONTINUE );
                
                // Display a toast
                _currentLanguage = switchTo;
                if (switchTo == 0)
                    showToast(R.string.toast_japanese, Toast.LENGTH_SHORT);
                else
                    showToast(R.string.toast_english, Toast.LENGTH_SHORT);
                
                // Last displaying state remember Japanese or English
                _resHelper.putToSp( R.string.key_sp_language, _currentLanguage );
                _resHelper.commitSp();
            }
        }
    }
    
  
}
