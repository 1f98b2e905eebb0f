/*
 * Lists records from a BookMarkManager as bookmarks, reading history or scoring history, chosen by
 * two mode flags, and shows a preview of the file behind the chosen record. show() lists every
 * record with a non-empty current path, while showScoringHistoryAt() lists only the records whose
 * path and index match one file and page. Each build records which manager record each row stands
 * for, so taps, long presses and OK all work on record indexes rather than row numbers. A long
 * press offers deletion behind a confirmation dialog, then rebuilds the list in the mode it was
 * opened with.
 */
package jp.fenritor.ussy.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.filemanager.FileManagerBase;
import jp.fenritor.ussy.filemanager.FileManagerImages;
import jp.fenritor.ussy.filemanager.FileManagerRar;
import jp.fenritor.ussy.filemanager.FileManagerZip;
import jp.fenritor.ussy.managers.BookMarkManager;
import jp.fenritor.ussy.selector.SelectorData;
import jp.fenritor.ussy.selector.SelectorDialog;
import jp.fenritor.ussy.shviewer.R;

/**
 * The dialog acts as its own item and long-item click listener, and registers itself for both in
 * onCreate.
 */
public class BookMarkSelectorDialog extends SelectorDialog implements OnItemClickListener,
                                                                      OnItemLongClickListener {
    /**
     * onItemClick updates the preview only when this is set; onClickOk and deletion in score mode
     * call it directly.
     */
    private onBookMarkSelectorListener _listener = null;
    private BookMarkManager _bookMarkMgr = null;
    /**
     * Cast to MainViewerActivity whenever a toast is shown, so the context passed in must be that
     * activity.
     */
    private Context _parent = null;
    /**
     * A manager record index, not a list row; setSelectdInfo writes it and onClickOk reads it.
     */
    private int _selectedPosition;
    private String _title;

    /**
     * Gates onClickOk: only a preview that is filled in can be handed to the listener.
     */
    private boolean isSelected = false;
    /**
     * Each mode test checks history before score, so history wins when both flags are set.
     */
    private boolean _isHistoryMode = false;
    private boolean _isScoreMode = false;
    /**
     * These three fields remember which single-file scoring list is open, so that list can be
     * rebuilt after a deletion.
     */
    private boolean _isSingleFileMode = false;
    private int _singleFileModeIndex = 0;
    private String _singleFileModeFilePath = "";

    /**
     * Record index taken at long-press time; the nested delete listeners read it after the menu
     * and confirmation are shown.
     */
    private int _longClickedPos = -1;

    // The record each listed row stands for
    private List<Integer> _rowRecords = null;

    public interface onBookMarkSelectorListener {
        public void onClickBookMarkList(String path, String otherPath,
                int index, int otherIndex, String otherLang, String date,
                boolean isScoreMode);
        public void onDeleteScoringHistory(String filePath, int index, String date);
    }

    public BookMarkSelectorDialog(Context context, BookMarkManager mgr) {
        super(context);

        this._parent = context;
        this._bookMarkMgr = mgr;

    }

    public void setOnBookMarkSelectorDialogListener(onBookMarkSelectorListener listener) {
        this._listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyLog.d(new Throwable());

        this.setListOnItemClickListener(this);
        this.setListOnItemLongClickListener(this);
    }

    public void setHistoryMode(boolean mode) {
        this._isHistoryMode = mode;
    }

    public void setScoreMode(boolean mode) {
        this._isScoreMode = mode;
    }

    public void show(String title) {
        MyLog.d(new Throwable());

        // Leaving single-file mode here means a later deletion rebuilds the full list through
        // show().
        _isSingleFileMode = false; // NOT SCORE HISTORY MODE
        // Reset on each build so that row numbers and the record indexes stored here stay in step.
        _rowRecords = new ArrayList<Integer>();

        _singleFileModeFilePath = "";
        _singleFileModeIndex = 0;

        _title = title;

        this.clearListItem();

        // With no records at all, only a mode-specific toast is shown and the list is never
        // displayed.
        if(_bookMarkMgr.getListSize() == 0) {
            if(_isHistoryMode == true) {
                ((MainViewerActivity)_parent).showToast(_parent.getString(R.string.toast_error_search_history), Toast.LENGTH_SHORT);
            } else if (_isScoreMode == true) {
                ((MainViewerActivity)_parent).showToast(_parent.getString(R.string.toast_error_search_scoring_history), Toast.LENGTH_SHORT);
            } else {
                ((MainViewerActivity)_parent).showToast(_parent.getString(R.string.toast_error_no_bookmark), Toast.LENGTH_SHORT);
            }

            return;
        }

        for(int i=0; i<_bookMarkMgr.getListSize(); i++) {
            // Records with an empty current path get no row, so row numbers and record indexes can
            // differ. For example, with records 0, 1 and 2 where record 1 has an empty path, rows
            // 0 and 1 stand for records 0 and 2.
            if(_bookMarkMgr.getCurrentPath(i).equals("")) {
                continue;
            }

            SelectorData data = new SelectorData();
            data.setTitle(_bookMarkMgr.getTitle(i));

            String dateStr;

            // Set date
            if (_isHistoryMode == true) {
                dateStr = _parent.getString(R.string.history_date);
            } else if (_isScoreMode == true) {
                dateStr = _parent.getString(R.string.scoring_history_date);
            } else {
                dateStr = _parent.getString(R.string.bookmark_date);
            }

            String subInfoStr = "";
            String fileName = _bookMarkMgr.getPathJ(i);
            // The page line is added only outside history mode and only for names ending in .zip,
            // .ZIP, .rar or .RAR; a mixed-case suffix such as .Zip falls through to the date-only
            // form.
            if(_isHistoryMode == false &&
                    (fileName.endsWith(".zip") || fileName.endsWith(".ZIP") ||
                          fileName.endsWith(".rar") || fileName.endsWith(".RAR"))) {
                subInfoStr = _parent.getString(R.string.bookmark_page) + _bookMarkMgr.getCurrentIndex(i) +
                        "\n" + dateStr + _bookMarkMgr.getDate(i);

                if (_isScoreMode == true) {
                    subInfoStr += "\n" +
                            _parent.getString(R.string.marker_score_info_normal, _bookMarkMgr.getNumNoAnswer(i), _bookMarkMgr.getNumOk(i), _bookMarkMgr.getNumNg(i), _bookMarkMgr.getScore(i));
                }
            } else {
                subInfoStr = dateStr + _bookMarkMgr.getDate(i);
                if (_isScoreMode == true) {
                    subInfoStr += "\n" +
                    _parent.getString(R.string.marker_score_info_normal, _bookMarkMgr.getNumNoAnswer(i), _bookMarkMgr.getNumOk(i), _bookMarkMgr.getNumNg(i), _bookMarkMgr.getScore(i));
                }
            }

            data.setInfo(subInfoStr);

            data.setSelected(false);

            this.addListItem(data);
            // Added right after addListItem, so entry n always holds the record behind row n.
            _rowRecords.add(i);
        }

        // Size of List is 0

        if(this.getListSize() == 0) {
            // Reached when records exist but every one has an empty current path; the same
            // mode-based toast is shown and the list stays hidden.
            if(_isHistoryMode == true) {
                ((MainViewerActivity)_parent).showToast(_parent.getString(R.string.toast_error_search_history), Toast.LENGTH_SHORT);
            } else if (_isScoreMode == true) {
                ((MainViewerActivity)_parent).showToast(_parent.getString(R.string.toast_error_search_scoring_history), Toast.LENGTH_SHORT);
            } else {
                ((MainViewerActivity)_parent).showToast(_parent.getString(R.string.toast_error_no_bookmark), Toast.LENGTH_SHORT);
            }

            return;
        }

        this.showList();

        MyLog.d(new Throwable());
    }

    /**
     * Lists the scoring-history entries for one file and page, with the date as each row's title.
     * Returns false with a toast when none match; otherwise it previews the first match and shows
     * the list.
     */
    public boolean showScoringHistoryAt(String filePath, int index) {
        boolean ret = true;

        // Remembers the key so that a deletion rebuilds this filtered list rather than the full
        // one.
        _isSingleFileMode = true; // SINGLE FILE SCORE HISTORY MODE

        _singleFileModeFilePath = filePath;
        _singleFileModeIndex = index;

        clearListItem();
        _rowRecords = new ArrayList<Integer>();

        // Scoring history
        for(int i=0; i<_bookMarkMgr.getListSize(); i++) {
            // Matching uses getPathJ and getIndexJ, while the preview and deletion use the current
            // path and index.
            if (_bookMarkMgr.getPathJ(i).equals(filePath) &&
                    _bookMarkMgr.getIndexJ(i) == index) {
                String titleStr = _parent.getString(R.string.scoring_history_date) + _bookMarkMgr.getDate(i);

                String subInfoStr = _parent.getString(R.string.marker_score_info_normal, _bookMarkMgr.getNumNoAnswer(i), _bookMarkMgr.getNumOk(i), _bookMarkMgr.getNumNg(i), _bookMarkMgr.getScore(i));

                SelectorData data = new SelectorData();
                data.setTitle(titleStr);
                data.setInfo(subInfoStr);

                data.setSelected(false);

                this.addListItem(data);
                _rowRecords.add(i);
            }
        }

        if(this.getListSize() == 0) {
            ((MainViewerActivity)_parent).showToast(_parent.getString(R.string.toast_error_search_scoring_history), Toast.LENGTH_SHORT);

            ret = false;
        } else {
            // Passes the first matching record index, not row 0, because setSelectdInfo works on
            // record indexes.
            setSelectdInfo(_rowRecords.get(0));

            this.showList();
        }

        return ret;
    }

    /**
     * Sets the same field as setOnBookMarkSelectorDialogListener.
     */
    public void setOnBookMarkSelectorListener(onBookMarkSelectorListener listener) {
        _listener = listener;
    }

    /**
     * With no listener set, a tap does nothing, so onClickOk never sees a selection that came from
     * a tap.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        MyLog.d(new Throwable(), "onClick position = " + position);
        if(_listener != null) {
            setHighlight(position, true);
            // The row is turned into its record index before the preview is filled.
            setSelectdInfo(record(position));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
        MyLog.d(new Throwable(), "onClick position = " + position);

        // Converted now because the rows and their mapping are rebuilt after a deletion.
        _longClickedPos = record(position);


        AlertDialog.Builder builder = new AlertDialog.Builder(_parent);

        // Add the menu items
        CharSequence[] items = {_parent.getString(R.string.dialog_delete)};

        // The menu has a single entry, so only which == 0 is handled.
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Read before deletion, so the confirmation text and the score-mode listener call
                // still have the deleted record's values.
                final String currentPath = _bookMarkMgr.getCurrentPath(_longClickedPos);
                final int currentIndex = _bookMarkMgr.getCurrentIndex(_longClickedPos);
                final String date = _bookMarkMgr.getDate(_longClickedPos);

                switch(which) {
                case 0: {
                    // Delete

                    AlertDialog.Builder builder = new AlertDialog.Builder(_parent);

                    if (_isHistoryMode == true) {
                        builder.setMessage(
                                _parent.getString(R.string.dialog_delete_history_confirm) + "\n" +
                                        _parent.getString(R.string.bookmark_file) + "\n" +
                                        currentPath + "\n" +
                                        _parent.getString(R.string.history_date) + "\n" +
                                        date
                               );
                    } else if (_isScoreMode == true) {
                        builder.setMessage(
                                _parent.getString(R.string.dialog_delete_scoring_history_confirm) + "\n" +
                                        _parent.getString(R.string.bookmark_file) + "\n" +
                                        currentPath+ "\n" +
                                        _parent.getString(R.string.scoring_history_date) + "\n" +
                                        date
                               );
                    } else if (_bookMarkMgr.getCurrentIndex(_longClickedPos) == 0) {
                        builder.setMessage(
                                _parent.getString(R.string.dialog_delete_bookmark_confirm) + "\n" +
                                        _parent.getString(R.string.bookmark_file) + "\n" +
                                        currentPath + "\n" +
                                        _parent.getString(R.string.bookmark_date) + "\n" +
                                        date
                               );
                    } else {
                        builder.setMessage(
                                _parent.getString(R.string.dialog_delete_bookmark_confirm) + "\n" +
                                        _parent.getString(R.string.bookmark_file) + "\n" +
                                        currentPath + "\n" +
                                        _parent.getString(R.string.bookmark_page) + currentIndex+ "\n" +
                                        _parent.getString(R.string.bookmark_date) + "\n" +
                                        date
                               );
                    }

                    // Add the buttons
                    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            _bookMarkMgr.deleteAt(_longClickedPos);
                            // The preview is cleared and isSelected is reset, so OK cannot pass on
                            // the record that was just deleted.
                            clearSelectedInfo();

                            if (_isScoreMode == true) {
                                // Only score mode reports the deletion, using the path, index and
                                // date captured before deleteAt.
                                _listener.onDeleteScoringHistory(currentPath, currentIndex, date);
                            }

                            // The rebuild follows the mode the list was opened in, so a filtered
                            // scoring list stays filtered.
                            if (_isScoreMode == true &&
                                    _isSingleFileMode == true) {
                                showScoringHistoryAt(_singleFileModeFilePath, _singleFileModeIndex);
                            } else {
                                show(_title);
                            }
                            // When nothing is left, the rebuild only shows its toast, so the list
                            // still open with the deleted row is closed.
                            if (getListSize() == 0) {
                                cancel();
                            }
                        }
                    });
                    // Cancel closes only the confirmation and leaves the list and its rows
                    // untouched.
                    builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.cancel();
                        }
                    });

                    // Create the AlertDialog
                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                }
                }
            }
        });

        // The menu is shown right away; the deletion itself waits on two taps.
        builder.create().show();

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    /**
     * Maps a list row to its manager record. Before any list has been built, the row number is
     * used unchanged.
     */
    private int record(int row) {
        return _rowRecords == null ? row : _rowRecords.get(row);
    }

    /**
     * Resets the preview pane to the no-image drawable with empty texts, and drops the selection
     * that onClickOk would use.
     */
    public void clearSelectedInfo() {
        this.isSelected = false;

        setSelectedImage(_parent, R.drawable.no_image);
        setSelectedTitle("");
        setSelectedInfo1("");
        setSelectedInfo2("");
    }

    /**
     * Takes a manager record index. It fills the title, size, image and page count from the file
     * at that record's current path and current index.
     */
    public void setSelectdInfo(final int position) {
        this.isSelected = true;

        _selectedPosition = position;

        String path = _bookMarkMgr.getCurrentPath(position);
        int index = _bookMarkMgr.getCurrentIndex(position);

        File file = new File(path);
        FileManagerBase fman;

        boolean isImagefile = false;

        String fileName = file.getName();
        setSelectedTitle(fileName);

        // SetFileSize
        try {
            FileInputStream fi = new FileInputStream(file);
            // available() is used as the file size. For example, 2,500,000 bytes gives "2.5MB",
            // 800,000 gives "800.0KB", and exactly 1,000,000 is not above the limit, so it gives
            // "1000.0KB".
            long fileSize = fi.available();
            String size;

            if(fileSize > 1000 * 1000) {
                size = new DecimalFormat("0.0").format(((float)fileSize) / 1000000) + "MB";
            } else {
                size = new DecimalFormat("0.0").format(((float)fileSize) / 1000) + "KB";
            }

            setSelectedInfo1(_parent.getString(R.string.open_file_size) + size);

            fi.close();

        } catch(Exception e) {
            // If the file cannot be opened, the size line keeps its earlier text and only a log
            // entry is written.
            MyLog.d(new Throwable(), e.getMessage());
        }

        // The handler is picked by file-name suffix; any name that is not zip or rar is treated as
        // an image file.
        if(fileName.endsWith(".zip") || fileName.endsWith(".ZIP")) {
            fman = new FileManagerZip();
        } else if(fileName.endsWith(".rar") || fileName.endsWith(".RAR")) {
            fman = new FileManagerRar();
        } else {
            fman = new FileManagerImages();
            isImagefile = true;
        }

        // If setFile fails, a toast is shown and the whole preview is cleared, including the title
        // already set.
        if(!fman.setFile(_parent, file.getAbsolutePath())) {
            ((MainViewerActivity)_parent).showToast(_parent.getString(R.string.toast_error_open_file), Toast.LENGTH_SHORT);
            clearSelectedInfo();
        } else {
            if(isImagefile) {
                // An image file is previewed straight from its path.
                setSelectedImage(file.getAbsolutePath());
            } else {
                try {
                    // For an archive, the preview is the entry at the record's current index; a
                    // null stream falls back to the no-image drawable.
                    InputStream ins = fman.getInputStream(index);

                    if(ins != null) {
                        setSelectedImage(ins);
                    } else {
                        setSelectedImage(_parent, R.drawable.no_image);
                    }
                } catch (Exception e) {
                    MyLog.d(new Throwable(), e.getMessage());
                }
            }
            if(!isImagefile) {
                // The page count comes from getFileNum and is shown only for archives.
                setSelectedInfo2(_parent.getString(R.string.open_num_of_pages) + fman.getFileNum());
            } else {
                setSelectedInfo2("");
            }
        }
    }

    @Override
    protected void onClickOk() {
        MyLog.i(new Throwable(), "OK");

        // Passes the J and E paths, indexes and language of the selected record, together with the
        // score-mode flag.
        if(isSelected) {
            this._listener.onClickBookMarkList(_bookMarkMgr.getPathJ(_selectedPosition),
                                           _bookMarkMgr.getPathE(_selectedPosition),
                                           _bookMarkMgr.getIndexJ(_selectedPosition),
                                           _bookMarkMgr.getIndexE(_selectedPosition),
                                           _bookMarkMgr.getLanguage(_selectedPosition),
                                           _bookMarkMgr.getDate(_selectedPosition),
                                           _isScoreMode);
        }

        // The dialog closes on OK whether or not anything was selected.
        cancel();
    }

} // End of class BookMarkSelectorDialog
