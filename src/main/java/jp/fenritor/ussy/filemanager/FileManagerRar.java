/*
 * Serves the image entries of a RAR archive by index, read through the junrar library. setFile
 * opens the archive, keeps non-directory entries whose names end in an image extension, and sorts
 * them by name ignoring case. The open Archive stays in _rarFile for later calls. getFile extracts
 * one entry to a temporary file under external storage and returns its path, reusing an earlier
 * copy. getInputStream extracts the entry into memory instead, and canDecodeInputStream reports
 * whether the entry's unpacked size is within DECODEDABLE_MAX_SIZE. Every index method returns an
 * empty value or null until a setFile has succeeded.
 */
package jp.fenritor.ussy.filemanager;

import android.content.Context;
import android.os.Environment;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.ResourceHelper;

/**
 * rarファイルの展開処理を実装するクラス
 * 
 */
public class FileManagerRar extends FileManagerBase {

    /**
     * Archive opened by the last successful open in setFile. In this class it is closed only when
     * a new archive replaces it.
     */
    Archive _rarFile;
    /**
     * Image entries of the current archive, sorted by name. Every index given to a getter is a
     * position in this list.
     */
    ArrayList<FileHeader> _list;
    /**
     * Name of the temporary directory under external storage. setFile replaces this default with
     * "." followed by the application name.
     */
    private String _strTmpDir = ".tmp";
    private final String TMP_FILE_EXTENTION = ".tmp";
    private final String TAG = "MyRarManager";
    /**
     * 2,000,000 bytes, a decimal limit. It is compared with the entry's unpacked size from its header.
     */
    private final long DECODEDABLE_MAX_SIZE = 2 * 1000 * 1000;
    private final List<String> FILE_FILTERS = Arrays.asList(new String[]{".*\\.jpg$",".*\\.jpeg$",".*\\.png$",".*\\.bmp$",".*\\.gif$"});

    public FileManagerRar(){
        _list = new ArrayList<FileHeader>();
        _fileType = FileType.RAR;
    }
    
    /**
     * @param context　コンテキスト
     * @param rarPath　rarファイルのパス
     * @return rarファイルの読み込みの成否。読み込み自体が失敗した場合、または各ファイルのシークに失敗した場合に失敗となる。
     */
    public boolean setFile(Context context, String rarPath) {
        boolean result = false;
        // An empty path returns false at once and changes no state, so a previously loaded archive
        // stays usable.
        if (!rarPath.equals("")) {
            _context = context;
            _filePath = rarPath;
            _strTmpDir = "." + ResourceHelper.getAppName(_context);

            try {
                File rarf = new File(rarPath);
                
                // The list still holds the previous archive's entries, so the manager is marked
                // invalid on this return.
                if(!rarf.exists()){
                    MyLog.e(TAG,"file path is invalid");
                    _isValid = false;
                    return result;
                }
                
                // If opening or parsing fails, result stays false. In that case the list is not
                // cleared, but _isValid becomes false so no getter reads it. The archive opened
                // before is closed first.
                if (_rarFile != null) {
                    _rarFile.close();
                }
                _rarFile = new Archive(rarf);

                FileHeader[] fileHeaders = new FileHeader[_rarFile
                        .getFileHeaders().size()];
                _rarFile.getFileHeaders().toArray(fileHeaders);

                _list.clear();
                scan: for (FileHeader fileHeader : fileHeaders) {
                    if (!fileHeader.isDirectory()) {
                        for(String filter : FILE_FILTERS){
                            Pattern p = Pattern.compile(filter,
                                            Pattern.CASE_INSENSITIVE);
                            Matcher m = p.matcher(fileHeader.getFileNameString());
                            // find() with the patterns anchored at the end accepts a name that
                            // ends in an image extension, as the whole-name match in
                            // FileManagerImages does. So "a.jpg.txt" is not accepted.
                            if (m.find()) {
                                _list.add(fileHeader);
                                continue scan;
                            }
                        }
                    }
                }
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RarException e) {
                e.printStackTrace();
            }
            // Sorting runs even when loading failed, but only a successful load is then marked
            // valid. For example, "b.jpg" and "A.jpg" end up as "A.jpg", "b.jpg".
            Collections.sort(_list, new FileHeaderComparator());
            _isValid = result;
        }
        return result;
    }

    
    public int getFileNum(){
        int ret = 0;
        if(!_isValid){
            MyLog.v(new Throwable(), "invalid");
            ret = 0;
        }else{
            ret = _list.size();
        }
        return ret;
    }
    
    /**
     * ファイルの出力先パスを取得します。
     * 
     * @param index getFileNumで取得可能なカウントのうち、インデックスの指定
     * @return inputステータスのファイルの出力先パス。
     */
    public String getFile(int index) {
        String fileName = "";
        if(!_isValid){
            MyLog.v(new Throwable(),"invalid");
        }else{
            MyLog.v(TAG, "getFile "+ index );
            if(!checkIndexRange(index)){
                return fileName;
            }
            // The directory is chosen on first use but created on disk only just before the first
            // extraction.
            if (_outDir == null) {
                _outDir = new File(Environment.getExternalStorageDirectory(),
                        _strTmpDir);
            }
            
            if(index < 0 || index >= _list.size()){
                MyLog.e(TAG,"index is larger than "+_list.size());
                return fileName;
            }
            
            BufferedOutputStream bos = null;
            File rFile = null;
            try {
                FileHeader fileHeader = _list.get(index);
                // The temporary name is the archive path with every '/' and '.' replaced by '_',
                // followed by the index and ".tmp". So "/sdcard/a.rar" at index 3 becomes
                // "_sdcard_a_rar3.tmp". Because the name contains the index, a cached file matches
                // only while the sorted order of the same archive is unchanged.
                rFile = new File(_outDir, _filePath.replaceAll("/", "_").replaceAll("\\.", "_") + index + TMP_FILE_EXTENTION);
                MyLog.d(TAG, "File name is  " + rFile.getName());
    
                if (fileHeader.isDirectory()) {
                    // ここにディレクトリ作成の処理を入れる
                    return fileName;
                } else {
                    if (!_outDir.exists()) {
                        if (!_outDir.mkdir()) {
                            return fileName;
                        }
                    }
                    // An existing file with this name is taken as the entry already extracted, and
                    // its path is returned without reading the archive again.
                    if (rFile.exists()) {
                        MyLog.d(TAG, "File is exists  " + rFile.getPath());
                        fileName = _outDir + "/" + rFile.getName();
                        return fileName;
                    }
                    
                    // The entry is first extracted fully into memory, then copied byte by byte to
                    // the file through the buffered stream.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    _rarFile.extractFile(fileHeader,out);
                    ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
                    bos = new BufferedOutputStream(new FileOutputStream(rFile));
                    MyLog.v(TAG, "OutputStream success");
                    int i = -1;
                    while( (i = in.read()) != -1){
                        bos.write(i);
                    }
                    MyLog.v(TAG, "Write success");
                    bos.flush();
                    MyLog.v(TAG, "Flush success");
                    // The path is set only after the flush succeeds, so the cleanup in finally can
                    // treat an empty path as failure.
                    fileName = _outDir + "/" + rFile.getName();
                }

            } catch (IOException e1) {
                MyLog.e(TAG, "IOException is occured!!!");
                e1.printStackTrace();
            } catch (RarException e1) {
                MyLog.e(TAG, "RarException is occured!!!");
                e1.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        MyLog.e(TAG, "Closeing is failed!!!");
                        e.printStackTrace();
                    }
                }
                // A file left part-written by a failed write is deleted, so the next call
                // extracts it again.
                if (bos != null && fileName.equals("")) {
                    rFile.delete();
                }
            }

            MyLog.d(TAG, "success fileName = "+ fileName);
        }
        return fileName;
    }

    /**
     * 外部ファイルを経由しない入力ストリーム取得メソッド。
     */
    public InputStream getInputStream(int index) {
        InputStream in = null;
        
        if(!_isValid){
            MyLog.v(new Throwable(),"invalid");
        }else{
       
            MyLog.v(TAG, "getInputStream "+ index);
            
            if(!checkIndexRange(index)){
                MyLog.e(new Throwable(), "Out of index ( "+index +" ) ");
                return in;
            }
            
            FileHeader fileHeader = _list.get(index);
            if (fileHeader.isDirectory()) {
                MyLog.w(TAG, " fileHeader.isDirectory");
            } else {
                // Nothing is written to disk here: the whole entry is held in a byte array, so
                // memory use equals the unpacked size. canDecodeInputStream lets callers check
                // that size first.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                MyLog.d(TAG,
                        " isLargeBlock = "
                                + fileHeader.isLargeBlock()
                                + " getUnpSize = " + fileHeader.getUnpSize()
                                + " datesSize = " + fileHeader.getDataSize()
                                + " name = " + fileHeader.getFileNameString()
                                + " fullUnpackSize = "
                                + fileHeader.getFullUnpackSize());
                try {
                    _rarFile.extractFile(fileHeader, out);
                } catch (RarException e) {
                    MyLog.e(TAG, "RarException is occured!!!");
                    e.printStackTrace();
                    // An extraction failure returns null, the same value as an invalid index, an
                    // invalid manager or a directory entry.
                    return in;
                }
                MyLog.v(TAG, "extracted");
                in = new ByteArrayInputStream(out.toByteArray());
            }
        }
        return in;
    }

    public boolean canDecodeInputStream(int index){

        if(!_isValid){
            MyLog.v(new Throwable(),"invalid");
            return false;
        }else{
            if(!checkIndexRange(index)){
                return false;
            }
            
            long size = _list.get(index).getFullUnpackSize();
            MyLog.d(TAG,"index = "+ index +" size = " + size);
            // The comparison is strict, so an entry of exactly 2,000,000 bytes is accepted and one
            // of 2,000,001 bytes is not.
            if (size > DECODEDABLE_MAX_SIZE) {
                return false;
            } else {
                MyLog.d(TAG, "canDecodeInputStream OK");
                return true;
            }
        }
    }
    
    /**
     * Valid indexes run from 0 to _list.size() - 1. A negative or too-large index is logged and
     * rejected.
     */
    private boolean checkIndexRange(int index ){
        boolean ret;
        if(index < 0 || index >= _list.size()){
            MyLog.w(TAG,"Index range is invalid " + index);
            ret = false;
        }else{
            ret = true;
        }
        return ret;
    }
    
    /**
     * Orders headers by file name ignoring case, so "b.jpg" sorts before "C.jpg".
     */
    protected class FileHeaderComparator implements Comparator<FileHeader> {
        @Override
        public int compare(FileHeader lhs, FileHeader rhs) {
            return lhs.getFileNameString().compareToIgnoreCase(rhs.getFileNameString());
        }

    }
}
