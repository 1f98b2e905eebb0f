/*
 * Base for sources of image files that are reached by index. A subclass's setFile loads a path and
 * sets _isValid; after that, getFileNum, getFile, getFilePathAt and getInputStream expose its
 * entries. The base versions answer as if there were nothing to show: no files, empty paths, a
 * null stream and no stream decoding. Each getter returns an empty value while _isValid is false,
 * so setFile must succeed first. Extracted copies live in _outDir, which deleteOutDir empties and
 * removes, also on finalize.
 */
package jp.fenritor.ussy.filemanager;

import android.content.Context;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.fenritor.ussy.common.MyLog;

/**
 * 圧縮ファイルの展開処理を実装するクラス
 *
 */
public class FileManagerBase {

    /**
     * Directory for extracted temporary files. It stays null until a subclass assigns it, and
     * deleteOutDir does nothing while it is null.
     */
    protected File _outDir = null;
    protected Context _context;
    protected FileType _fileType;
    protected String _filePath = "";
    
    /**
     * Set by a subclass's setFile and cleared by clearFilePath. The getters check it before
     * reading any subclass list.
     */
    protected boolean _isValid = false;

    /**
     * deleteOutDir can also be called directly; a later call finds the directory gone and just
     * returns false.
     */
    protected void finalize()throws Throwable{
        super.finalize();

        // デストラクタ呼び出し時には解凍ファイルの保存ディレクトリを削除します。
        deleteOutDir();
    }
    /**
     * @param context　コンテキスト
     * @param filePath　圧縮ファイルのパス
     * @return 圧縮ファイルの読み込みの成否。読み込み自体が失敗した場合、または各ファイルのシークに失敗した場合に失敗となる。
     */
    public boolean setFile(Context context, String filePath){ return false;}
    
    public void clearFilePath(){
        _isValid = false;
        _filePath = "";
    }
    
    public String getFilePath(){
        String ret;
        if(!_isValid){
            MyLog.v(new Throwable(), "invalid");
            ret = "";
        }else{
            ret =_filePath;
        }
        return ret;
    }
    
    public String getFileName(){
        String ret;
        if(!_isValid){
            MyLog.v(new Throwable(), "invalid");
            ret = "";
        }else{
            // Takes the text after the last '/', so "/sdcard/book/a.zip" gives "a.zip". With no
            // '/', lastIndexOf gives -1 and the whole path is returned.
            ret = _filePath.substring(_filePath.lastIndexOf("/")+1);
        }
        return ret;
    }
    
    public String getFileNameAt(int index){
        String ret;
        if(!_isValid){
            MyLog.v(new Throwable(), "invalid");
            ret = "";
        }else{
            // Goes through getFilePathAt, so a subclass override decides which path the index maps
            // to. The base version ignores the index.
            String filepath = getFilePathAt(index);
            ret = filepath.substring(filepath.lastIndexOf("/")+1);
        }
        return ret;
    }
    
    public String getFilePathAt(int index){
        String ret;
        if(!_isValid){
            MyLog.v(new Throwable(), "invalid");
            ret = "";
        }else{
            ret = _filePath;
        }
        return ret;
    }
    
    public int getFileNum(){ return 0; }
    
    public boolean isValid(){ 
        return _isValid;
    }
    
    /**
     * ファイルの出力先パスを取得します。
     *
     * @param index getFileNumで取得可能なカウントのうち、インデックスの指定
     * @return inputステータスのファイルの出力先パス。
     */
    public String getFile(int index) {
        return "";
    }
    
    public InputStream getInputStream(int index) {
        return null;
    }

    /**
     * 残ったテンポラリファイルを削除します。
     */
    public boolean deleteOutDir(){
        boolean result = false;
        MyLog.v(new Throwable(), "deleteOutDir");
        if(_outDir==null){
            MyLog.v(new Throwable(),"outDir = null");
        }else{
            if(!_outDir.exists()){
                MyLog.v(new Throwable(), "outDir isn't exist ");
            }else{
                // Only direct children are deleted. The result is true only if the directory
                // itself is then removed, which fails while anything is left inside it.
                if(_outDir.isDirectory()){
                    File[] files = _outDir.listFiles();
                    for(int i=0; i<files.length; i++){
                        files[i].delete();
                    }
                    MyLog.d(new Throwable(), "files are deleted");
                    result = _outDir.delete();
                }else{
                    MyLog.v(new Throwable(), "outDir isn't directry ");
                }
            }
        }
        return result;
    }
    
    public boolean canDecodeInputStream(int index){
        return false;
    }
    
    public int getStartIndex(){ return 0; }
    
    public int getRotationDegrees(int index){
        ExifInterface exif;
        try {
            // Reads tags from the path getFile returns, which for archives is the extracted
            // temporary copy. Any IOException yields a rotation of 0.
            exif = new ExifInterface(getFile(index));
        } catch (IOException e) {
            e.printStackTrace();
            MyLog.d(new Throwable(),e.getMessage());
            return 0;
        }
        int degrees = 0;
        int orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL);
        // Only the three pure rotations map to degrees, so a tag of ROTATE_90 returns 90. Normal,
        // missing and mirrored orientations all give 0.
        switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
            degrees = 90;
            break;
        case ExifInterface.ORIENTATION_ROTATE_180:
            degrees = 180;
            break;
        case ExifInterface.ORIENTATION_ROTATE_270:
            degrees = 270;
            break;
        default:
            break;
        }
        MyLog.d(new Throwable(),"degrees = " +degrees);
        return degrees;
    }
    
    public FileType getFileType(){ return _fileType; }
    
    public boolean deleteFile(String filePath){
        MyLog.i(new Throwable(), "Delete :"+filePath);
        boolean result;
        File file = new File(filePath);
        
        if(!file.exists()){
            MyLog.w(new Throwable(),filePath+ " isn't exsist");
            result = false;
        }else{
            result = file.delete();
        }
        return result;
    }
    
    
    /**
     * ファイルタイプを表す列挙型
     */
    public enum FileType {
        ZIP, RAR, IMAGE
    }

    /**
     * アイテムタイプを表す列挙体
     */
    public enum ItemType {
        ITEM_TYPE_FILE, ITEM_TYPE_FOLDER, ITEM_TYPE_INVALID
    }
}
